/*
 * Field controller whose EditText shows an image reference. A ResourceUrl passed to setValue is
 * stored, written to the edit record, and shown as its resource name after an inline image span
 * fetched off the UI thread; any other value is shown as plain text. getValue returns the stored
 * ResourceUrl rather than parsing the text.
 */
package com.eldato.android.field;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.component.cvTableView.ImgSpan;
import com.eldato.android.v2.R;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.HttpClients;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.FieldDef;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;

import java.io.IOException;
import java.net.URL;

public class ImageField extends FieldController implements HasView {

    protected EditText editText;    
	protected ResourceUrl image;
    /**
     * Pixel height of a fetched image in the span; its width follows the bitmap's aspect ratio.
     */
    public static int imageSize = ViewStyles.dpToPx(100);
	
	public ImageField(RecordBase record,
			PropertyDef2 fieldDescriptor,
			boolean isStyleEditable,
			FieldDef fieldStyle,
			AsyncImageLoader imageLoader, 
			ValueChangeListener valueListener,
			LinearLayout root,
			EditText view) {
		super(record, fieldDescriptor, isStyleEditable, fieldStyle, imageLoader, valueListener, root);
        this.editText = view;
	}
	
	

    public EditText getEditText() {
        return editText;  
    }

    @Override
	public Object getValue() {
		// Text typed into the field is not read; the result is the last ResourceUrl set, or null
		// before any is set or when there is no descriptor.
		return getFieldDescriptor() != null ? image : null;
	}
	
	@Override
	public void setValue(Object value) {
		if (value instanceof ResourceUrl) {
			image = (ResourceUrl)value;
            
			// The record is updated at once, before the image arrives.
			getEditDataSource().setProperty(fieldName, value);
            
			final SpannableStringBuilder mySpannableStringBuilder = new SpannableStringBuilder();
			final String url = image.getUrl();
			
			// leading blanks leave room for the image span
			mySpannableStringBuilder.append("          ").append(image.getResourceName());
			// The download may not run on the UI thread, so the text is set once the span is.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ImageField.setImageSpan(url, mySpannableStringBuilder);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					getEditText().setText(mySpannableStringBuilder);
				}
			}.execute();
		
		}else{
			// Text is replaced only when it differs, so an equal value leaves the cursor and text
			// watchers alone.
			if (!value.toString().equals(getEditText().getText().toString())) {
                getEditText().setText((String) value, TextView.BufferType.SPANNABLE);
			}
		}
	}
	
	@Override
	public View getView() {
		return getEditText();
	}
	

	/**
	 * Blocking fetch that has to run off the UI thread. The span covers only index 1, inside the
	 * leading blanks. Example: a 300 by 150 bitmap gives w = 300 / 150 × imageSize, twice the
	 * height. A failed fetch or decode gets the greystar drawable at 16 by 16 px, and a null url
	 * leaves the builder with no span.
	 */
	public static void setImageSpan(String url, SpannableStringBuilder mySpannableStringBuilder){

		Bitmap b = null;
		
		if(url != null){
		
			HttpClients.HttpResponse response = null;
			
			try {
				response = HttpClients.openStream(new URL(url));
				
				b = BitmapFactory.decodeStream(response.getStream());
				
			} catch (IOException e) {
				// Errors are printed and leave b null, which leads to the placeholder below.
				e.printStackTrace();
			} finally{
				if(response != null){
					try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(b != null){ 
				Drawable drawable = new BitmapDrawable(b); 
				int w = (int) ((float) b.getWidth() / (float) b.getHeight() * (float)imageSize);
				drawable.setBounds(0, 0, w, imageSize); //sets the size that the image should be shown 
				mySpannableStringBuilder.setSpan(new ImgSpan(drawable, 0), 1, 2, 0); 
			}else{ 
				Drawable drawable = AndroidApplicationProvider.getInstance().getCurrentContext().getResources().getDrawable(R.drawable.greystar); 
				drawable.setBounds(0, 0, 16, 16); //sets the size that the image should be shown 
				mySpannableStringBuilder.setSpan(new ImgSpan(drawable, 0), 1, 2, 0);
			} 
		}
		
	}
	
	@Override
	public void setEditRecord(EditableRecord r) {
        // Read before the super call so it reflects the state on entry; the EditText is configured
        // only if the actions were not yet built at that point.
        boolean isBuilt = isActionsBuilt();
		super.setEditRecord(r);
        if (!isBuilt) {
            FieldComponentFactory.configureEditText(getEditText(), getFieldDescriptor(), getActions());
        }
	}
}
