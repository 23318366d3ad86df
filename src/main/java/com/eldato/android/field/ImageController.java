/*
 * Binds an ImageView to an image-valued field. Incoming values may be drawables, strings, resource
 * URLs or property bags; they are turned into the ResourceUrl held in currentValue and passed to
 * the formatter's bitmap loader, which draws into the target built by createCallback. What a tap
 * does depends on the pickable, signable and readOnly flags, and updateClickListener reapplies
 * that choice whenever one of them changes. Signatures and images chosen from the options menu are
 * written back through setValue or commitValue. The formatter's cache entry for the new URL is
 * then invalidated so the fresh bitmap is loaded.
 */
package com.eldato.android.field;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.core.format.AttributedRecord;
import com.app.core.format.DataTypes;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.b.app.binding.EditorController;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.activity.CaptureSignatureActivity;
import com.eldato.android.v2.R;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.BitmapUtils.NinePatchInsets;
import com.eldato.android.util.ImageCallback;
import com.eldato.android.util.ImageRequest;
import com.eldato.android.util.ImageViewTarget;
import com.eldato.android.util.UiUtil;
import com.eldato.cnf.SignatureWatcher;
import com.eldato.cnf.SignatureWatcher.OnSignatureCompleteListener;
import com.eldato.gml.SizeProperty;
import com.eldato.model.PropertyBag;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;
import com.eldato.model.FieldDef;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of FieldController which controls an ImageView which is
 * intended to either
 * 1.) Select an image from the device's filesystem
 * 2.) Display an image from a URL
 */
public class ImageController extends FieldController implements ValueSetter, HasView {

    private ImageView imageView;

	/**
	 * Shared by the pick and sign listeners. Whichever getter runs first after updateClickListener
	 * nulls it decides which listener gets installed.
	 */
	private OnClickListener clickListener;

	/**
	 * The last value resolved by applyValue. A null value means no image, and viewImage and
	 * showImageMenu read it to decide what to show or offer.
	 */
	private ResourceUrl currentValue;

	/**
	 * Set through setIntValue, and passed to the image target as its corner radius in
	 * createCallback.
	 */
	private Integer widthLimit;
	/**
	 * Set through setSelectedIndex, and passed to the image target as its border width.
	 */
	private Integer heightLimit;
	/**
	 * Set through setText2, and passed to the image target as its mask mode.
	 */
	private String imageName;
	private NinePatchInsets imageScaler;
	/**
	 * Setting pickable or signable to true through its setter clears the other one, so at most one
	 * of them is true after any setter call.
	 */
	private boolean pickable;
	private boolean signable;
	private boolean editable;

	public ImageController(RecordBase descriptor, PropertyDef2 propertyDef, boolean readOnly,
			FieldDef options, AsyncImageLoader asyncImageLoader,
			ValueChangeListener changeListener, LinearLayout containerLayout,
			ImageView imageView) {
        super(descriptor, propertyDef, readOnly, options, asyncImageLoader,
				changeListener, containerLayout);
        this.imageView = imageView;

		// Properties that match the signature data type start as signable; every other field,
		// including one with a null propertyDef, starts as pickable. Either path runs
		// updateClickListener, so the view has its click behaviour set during construction.
		if (propertyDef != null && propertyDef.matchesDataDictionaryKey(DataTypes.DATA_LARGEBINARY_SIGNATURE)) {
			setSignable(true);
		} else {
			setEnabled(true);
		}
    }

	/**
	 * Sizes the view through its layout params. One entry sets the width and wraps the height; two
	 * or more set width and height, so {120, 80} gives 120 by 80. A null size falls back to
	 * DEFAULT_SIZE. Nothing happens when the view or its layout params are missing.
	 */
	public static void applySize(final ImageView image, Integer[] size) {
    	if (image == null || image.getLayoutParams() == null)
    		return;

    	if (size == null)
    		size = DEFAULT_SIZE;

    	if (size != null) {
        	if (size.length == 1) {
        		image.getLayoutParams().width = size[0];
        		image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	} else if (size.length >= 2) {
        		image.getLayoutParams().width = size[0];
        		image.getLayoutParams().height = size[1];
        	}
    	} else {
    		image.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    		image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    	}
    }

	private ResourceUrl getCurrentValue() {
		return currentValue;
	}

	/**
	 * The size is applied again after the base class stores the new values, so a size change shows
	 * on the view at once.
	 */
	@Override
    public void setIntValues(Integer[] size) {
    	super.setIntValues(size);
    	if (getImageView() != null && getImageView().getLayoutParams() != null) {
    		applySize(getImageView(), getSize());
    	}
    }

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * A tap runs viewImage, which shows the image or, for read-only fields without an internal
	 * image, opens the options menu.
	 */
	private OnClickListener getPickListener() {
		if (clickListener == null) {
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewImage();
				}
			};
		}
		return clickListener;
	}

	/**
	 * A tap runs signImage, which starts signature capture only when the field is read-only.
	 */
	private OnClickListener getSignListener() {
		if (clickListener == null) {
			clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					signImage();
				}
			};
		}
		return clickListener;
	}

	@Override
	public Object getValue() {
		return getCurrentValue();
	}

	@Override
	public void setValue(Object value) {
		// Drawables are shown directly. Strings start an asynchronous load through applyValue,
		// sized by getSize. A ResourceUrl is written into the edit data source's edits under
		// fieldName instead of being drawn here. Anything else, null included, clears the image.
		if (value instanceof Drawable) {
			getImageView().setImageDrawable((Drawable)value);
		} else if (value instanceof String) {
			ImageViewTarget target = new ImageViewTarget(getImageView(), SizeProperty.asPoint(getSize()));
	    	applyValue(value, null, new ImageRequest(getFormatter(), (String)value, target, getSize()));
		} else if (value instanceof ResourceUrl) {
			getEditDataSource().getEdits().setValue(fieldName, value);
		} else {
			getImageView().setImageDrawable(null);
		}
	}

	@Override
	public View getView() {
		return getImageView();
	}

	/**
	 * When true, this adds "Annotate Image" to the options menu for a field that has a value, and
	 * turns signing off.
	 */
	@Override
	public void setFlag(boolean editable) {
		this.editable = editable;
		if (editable) {
			this.signable = false;
		}
		updateClickListener();
	}

	@Override
	public void setIntValue(Integer widthLimit) {
		this.widthLimit = widthLimit;
	}

	@Override
	public void setSelectedIndex(Integer heightLimit) {
		this.heightLimit = heightLimit;
	}

	@Override
	public void setText2(String imageName) {
		this.imageName = imageName;
	}

	@Override
	public void setEnabled(boolean value) {
		pickable = value;
		if (value) {
			signable = false;
		}
		updateClickListener();
	}

	public void setSignable(boolean value) {
		signable = value;
		if (value) {
			pickable = false;
		}
		updateClickListener();
	}

	/**
	 * Runs the action a tap would run, using the same conditions as updateClickListener.
	 */
	public void triggerDefaultAction() {
		if (signable && readOnly) {
			signImage();
		} else if (pickable || readOnly){
			viewImage();
		}
	}

	@Override
	protected Object fetchDisplayValue(Row row) {
		return getValue(row);
	}

	@Override
	protected void applyValue(Object value, AttributedRecord entry, ImageRequest request) {
		// A null value clears currentValue and the picture. Read-only maintainable fields then
		// show the placeholder background instead.
		if (value == null) {
			currentValue = null;
			setValue(null);
			if (isReadOnly() && getFieldDescriptor().isMaintainable()) {
				imageView.setBackgroundResource(R.drawable.mountain);
			}
		} else {
			// Removes any placeholder background before the real image loads.
			UiUtil.setBackgroundDrawable(imageView, null);
			currentValue = null;
			if (value instanceof ResourceUrl) {
				currentValue = (ResourceUrl)value;
			} else if (value instanceof String) {
				currentValue = new ResourceUrl((String)value);
			} else if (value instanceof PropertyBag) {
				currentValue = new ResourceUrl((PropertyBag)value);
			}
			// A non-null value needs a non-null request, because its callback and sizes are read
			// here. Value types other than the three handled above leave currentValue null.
			getFormatter().loadBitmap(currentValue, request.callback, createCallback(null, SizeProperty.asPoint(request.sizes)), request.sizes);
		}
	}

	@Override
	protected ImageCallback createCallback(Row row, Point size) {
		// The row argument is not used; the target is styled by the corner, border, mask and inset
		// fields.
		ImageViewTarget target = new ImageViewTarget(getImageView(), size);
		target.setCornerRadius(widthLimit);
		target.setBorderWidth(heightLimit);
		target.setMaskMode(imageName);
		target.setInsets(imageScaler);
		return target;
	}

	/**
	 * Registers a one-shot listener with the SignatureWatcher singleton, then starts the capture
	 * activity from the current context. On save, the bitmap is written as a JPEG to the field's
	 * document path and wrapped in a new ResourceUrl. The formatter's cached bitmap for that URL
	 * is invalidated, and the URL goes through setValue, which records it in the edits. Cancelling
	 * leaves the value unchanged.
	 */
	private void launchSignature() {
		final OnSignatureCompleteListener sigListener = new OnSignatureCompleteListener() {
			@Override
			public void onSignatureCancel() {
				//Nothing to do
			}

			@Override
			public void onSignatureSave(Bitmap bitmap) {
				String path = resolvePath(getFieldDescriptor().getName());
				BitmapUtils.saveJpeg(bitmap, path);
				ResourceUrl resourceUrl = new ResourceUrl(new PropertyBag());
				resourceUrl.setUrl(path);
				getFormatter().invalidate(resourceUrl, ImageController.this.annotationHelper.sizes);
				ImageController.this.setValue(resourceUrl);
	        }
		};

	    Point sigImageSize = new Point(800, 400);
		Integer sigLineColor = Color.argb(255, 000, 000, 000);
	    // Height over width: 400 / 800 = 0.5, which is sent to the activity along with the 800 by
	    // 400 maximum size.
	    float sigSizeRatio = Float.valueOf(((float)sigImageSize.y)/sigImageSize.x);

		Context currentContext = AndroidApplicationProvider.getInstance().getCurrentContext();
		SignatureWatcher.getInstance().setOnSignatureCompleteListener(sigListener);
		Intent sigIntent = new Intent(currentContext, CaptureSignatureActivity.getCaptureActivity());
		sigIntent.putExtra("SIGNATURE_SIZE_RATIO", sigSizeRatio);
		sigIntent.putExtra("SIGNATURE_MAX_SIZE", sigImageSize);
		sigIntent.putExtra("SIGNATURE_LINE_COLOR", sigLineColor);
		currentContext.startActivity(sigIntent);
	}

	private void viewImage() {
		// Internal images are always shown full size. Otherwise read-only fields get the options
		// menu, and other fields show the current external image if there is one.
		if (getCurrentValue() != null && getCurrentValue().isInternal()) {
			BitmapUtils.showImage(getCurrentValue(), getImageView());
		} else if (readOnly) {
			showImageMenu();
		} else if (getCurrentValue() != null) {
			BitmapUtils.showImage(getCurrentValue(), getImageView());
		}
	}

	private void signImage() {
		if (readOnly) {
			launchSignature();
		}
	}

	private String resolvePath(String propertyName) {
		return EditorController.documentFilePath(getEditDataSource().getSource(), null, propertyName);
	}

	private void updateClickListener() {
		// Nulling the listener first matters: both getters reuse a non-null listener, so switching
		// modes would otherwise keep the old action. When neither mode applies, the view is also
		// made non-clickable.
		clickListener = null;
		if (signable && readOnly) {
			getImageView().setOnClickListener(getSignListener());
		} else if (pickable || readOnly) {
			getImageView().setOnClickListener(getPickListener());
		} else {
			getImageView().setOnClickListener(null);
			getImageView().setClickable(false);
		}
	}

	private void showImageMenu() {
		// "Take Photo" and "Import Image" are always offered. "Delete Image" needs a current
		// value, and "Annotate Image" also needs setFlag(true).
		List<String> items = new ArrayList<String>();
		items.add("Take Photo");
		items.add("Import Image");
		if (getValue() != null) {
			items.add("Delete Image");
			if (editable) {
				items.add("Annotate Image");
			}
		}
		String[] itemStrings = items.toArray(new String[]{});

		ImageOptionsDialog dialog = new ImageOptionsDialog(itemStrings, (ResourceUrl)getValue(), getEditDataSource().getSource(), getEditDataSource().getRecord().getRecordName(), getFieldName()) {
			@Override
			public void onImageSet(ResourceUrl url) {
				// The chosen URL is committed, its cached bitmap is invalidated, and the main
				// activity is started again.
				ImageController.this.commitValue(url);
				ImageController.this.getFormatter().invalidate(url, getSize());
				AndroidApplicationProvider.startMainActivity();
			}
		};
		dialog.show2();
	}
}
