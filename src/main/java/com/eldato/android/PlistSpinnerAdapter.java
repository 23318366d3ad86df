/*
 * Spinner adapter over DisplayValue items that hides everything from the first sentinel item
 * onward, builds the closed and drop-down rows with a holder cached in each view's tag, and styles
 * both from an optional PlistGML. The multiSelect flag only decides which check-mark drawable is
 * read from the theme; the adapter keeps no selection state. getRawCount still reports every item,
 * the sentinel and anything after it included.
 */
package com.eldato.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.eldato.android.component.DisplayValue;
import com.eldato.android.field.SpinnerItems;
import com.eldato.gml.GMLViewBuilder;
import com.eldato.gml.PlistGML;

/**
 * Spinner adapter that
 *   <ul>
 *   	<li>styles its text from an optional PlistGML</li>
 *   	<li>shows single or multiple choice indicators in the drop-down view</li>
 *   </ul>
 */
@SuppressWarnings("rawtypes")
public class PlistSpinnerAdapter extends ArrayAdapter<Object> {

	private PlistGML plist;

	public PlistGML getPlist()
    {
		return plist;
	}

	public void setPlist(PlistGML plist)
    {
		this.plist = plist;
	}
	
	private boolean multiSelect;
	/**
	 * Layout for the closed spinner view only; the drop-down always uses the platform
	 * simple_spinner_dropdown_item layout.
	 */
	private int layoutResourceId;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param layoutResourceId
	 */
    public PlistSpinnerAdapter(Context context, int layoutResourceId) {
    	
		super(context, layoutResourceId);
		
		this.layoutResourceId = layoutResourceId;
	}

    public void setMultiSelect(boolean value) {
    	this.multiSelect = value;
    }
	
    @Override
    public int getCount() {
    	
    	// Example: items A, B, sentinel, C give a count of 2; with no sentinel the full count is
    	// kept. The scan runs on every call, and each item is cast to DisplayValue.
    	int end = super.getCount();
    	
    	for(int i=0;i<super.getCount();i++) {

            DisplayValue dv = (DisplayValue)getItem(i);
            if(SpinnerItems.isSentinel(dv)) {
            	end = i;
            	break;
            }
    	}
    	return end;
    }

    public int getRawCount() {
    	return super.getCount();
    }
    

    /**
     * Fetches the view for dropdown items in the spinner, explicitly setting the CHECK INDICATOR format 
     * for single-selects and multi-selects.
     */    
	          
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {  
    	CheckedHolder checkedHolder;
    	
    	if (convertView == null) 
    	{
    		LayoutInflater li = LayoutInflater.from(parent.getContext());
    		convertView = li.inflate(android.R.layout.simple_spinner_dropdown_item, null);
    		
    		checkedHolder = new CheckedHolder();
    		checkedHolder.checkedText = (CheckedTextView)convertView.findViewById(android.R.id.text1);
    		
    		convertView.setTag(checkedHolder);
    	}
    	else
    	{   
    		// A recycled view already carries its holder, so text1 is looked up only once, when
    		// the view is first inflated.
    		checkedHolder = (CheckedHolder)convertView.getTag();
    	}
    	
    	// Set on every bind rather than only on inflation, so a recycled row always shows the
    	// indicator for the current multiSelect value.
    	if (multiSelect)
    	{
    		int[] attrs = {android.R.attr.listChoiceIndicatorMultiple};
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = ta.getDrawable(0);
            checkedHolder.checkedText.setCheckMarkDrawable(drawableFromTheme);    
            // The drawable was already read, so the TypedArray can be recycled here.
            ta.recycle();
    	}
    	else
    	{
    		int[] attrs = {android.R.attr.listChoiceIndicatorSingle};
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = ta.getDrawable(0);
            checkedHolder.checkedText.setCheckMarkDrawable(drawableFromTheme); 	
            ta.recycle();
    	}

    	// A null item shows as empty text in the drop-down.
    	DisplayValue dv = (DisplayValue)getItem(position);
    	if (dv != null)
    		checkedHolder.checkedText.setText(dv.toString());
    	else
    		checkedHolder.checkedText.setText("");		
    	
    	styleText(checkedHolder.checkedText);
    
    	return convertView;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{   
		TextHolder textHolder;
		LayoutInflater li = LayoutInflater.from(parent.getContext());

		if (convertView == null)
		{  
			// Inflated with the parent but not attached, so the parent's layout params apply while
			// the spinner adds the view itself.
			convertView = li.inflate(layoutResourceId, parent, false);
			textHolder = new TextHolder();
			textHolder.text = (TextView)convertView.findViewById(android.R.id.text1);
			convertView.setTag(textHolder);
		}
		else
		{  
			textHolder = (TextHolder)convertView.getTag();
		}
		
		// Here the item itself must be non-null; only a null display value becomes empty text,
		// otherwise toString supplies it.
		DisplayValue dv = (DisplayValue)getItem(position);
		if (dv.getDisplay() != null)
			textHolder.text.setText(dv.toString());
		else
			textHolder.text.setText("");
		
		styleText(textHolder.text);
		
		return convertView;
	}
	
	/**
	 * Applies the PlistGML data style to the text; does nothing when no PlistGML is set.
	 * 
	 * @param textView, referencing the given text appearance to mutate.
	 */
	private void styleText(TextView textView)
	{
		PlistGML localPlist = this.getPlist();
		if(localPlist != null) 
		{
			// Colour, size and style come from the plist's data fields, with no base style and the
			// calculated flag always true.
			boolean isCalculated = true;
			GMLViewBuilder.styleTextView(textView, null,
					                     localPlist.dataColor, localPlist.dataSize, localPlist.dataStyle, localPlist, isCalculated);
		}
	}

	// internal classes

	private class TextHolder
	{  
		public TextView text;
	}
	
	private class CheckedHolder
	{  
		public CheckedTextView checkedText;
	}
}
