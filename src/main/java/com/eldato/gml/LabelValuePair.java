/*
 * Wraps a label view and a value view in a LinearLayout so a parent layout can size them as one
 * row: the parent reads natural widths from getLabelMeasuredWidth and getValueMeasuredWidth, then
 * calls measureLabelAndValue or measureLabelAndValueWithMode with the widths it chose. The label
 * must be child 0 and the value child 1, since every accessor reads those indices. The value's
 * width rule comes from activeFieldWidth, which picks among the optional default, edit and
 * fallback rules by how interactive the value view is. The pair's own measured size is the sum of
 * the child widths and the tallest child height, each including margins.
 */
package com.eldato.gml;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldato.android.util.BitmapUtils;
import com.eldato.model.PropertyDef2;

public class LabelValuePair extends LinearLayout {
    /**
     * Set only by assignPlaceholderLabel and never cleared afterwards.
     */
    private boolean placeholderLabel;
    private boolean constant;
    private PropertyDef2 propertyDef;
    private FieldWidthProperty defaultWidth;
    private FieldWidthProperty editWidth;
    private FieldWidthProperty fallbackWidth;

    // Last measured texts, used to skip re-measuring unchanged views
    private String lastLabelText = "";
    private String lastValueText = "";


    public LabelValuePair(Context context) {
        this(context, null, null, null, null);
    }

    public LabelValuePair(Context context, PropertyDef2 propertyDef) {
        this(context, propertyDef, null, null, null);
    }

    /**
     * Any of the three width rules may be null; activeFieldWidth falls back to
     * FieldWidthProperty.DEFAULT or keeps the default rule.
     */
    public LabelValuePair(Context context, PropertyDef2 propertyDef, FieldWidthProperty defaultWidth, FieldWidthProperty editWidth, FieldWidthProperty fallbackWidth) {
        super(context);
        this.propertyDef = propertyDef;
        this.defaultWidth = defaultWidth;
        this.editWidth = editWidth;
        this.fallbackWidth = fallbackWidth;
    }

    /**
     * The label is re-measured unconstrained only when its text differs from the cached text;
     * otherwise this returns whatever the last measure left, which may be the exact width from an
     * earlier measureLabelAndValue pass. Because the cache starts empty, an empty TextView is not
     * measured on the first call, and a label that is not a TextView (such as the placeholder
     * View) is never measured here.
     */
    public int getLabelMeasuredWidth(){
        if(getLabelView() instanceof TextView) {
            TextView tv = (TextView)getLabelView();
            if (!lastLabelText.equals(tv.getText().toString())) {
                getLabelView().measure(GMLLayout.UNSPECIFIED_MEASURE, GMLLayout.UNSPECIFIED_MEASURE);
                lastLabelText = tv.getText().toString();
            }
        }
        return getLabelView().getMeasuredWidth();
    }

    public View getLabelView(){
        return getChildAt(0);
    }

    public PropertyDef2 getPropertyDef(){
        return propertyDef;
    }

    public View getValueView(){
        return getChildAt(1);
    }

    /**
     * A meta-definition width is computed by the rule itself from the property definition and
     * value view; otherwise the value view gets the same cached unconstrained measure as the
     * label.
     */
    public int getValueMeasuredWidth(){
        FieldWidthProperty fp = activeFieldWidth();
        if (fp.isMetaDefinition()) {
            return fp.asPixels(propertyDef, getValueView());
        }else {
            if(getValueView() instanceof TextView) {
                TextView tv = (TextView)getValueView();
                if (!lastValueText.equals(tv.getText().toString())) {
                    getValueView().measure(GMLLayout.UNSPECIFIED_MEASURE, GMLLayout.UNSPECIFIED_MEASURE);
                    lastValueText = tv.getText().toString();
                }
            }
        }
        return getValueView().getMeasuredWidth();
    }

    public boolean hasPlaceholderLabel(){
        return placeholderLabel;
    }

    public boolean hasRealLabel(){
        return !hasPlaceholderLabel();
    }

    public boolean isConstant(){
        return constant;
    }

    /**
     * A Spinner always counts as interactive, an EditText only while enabled, and a missing or
     * other view never does.
     */
    private boolean isValueInteractive(){
        View view = getValueView();
        if(view != null){
            if(view instanceof Spinner){
                return true;
            }else if(view instanceof EditText){
                return ((EditText)view).isEnabled();
            }
        }
        return false;
    }

    /**
     * Example: an enabled EditText with editWidth set uses editWidth; a Spinner uses fallbackWidth
     * if set, else the default; a disabled EditText uses defaultWidth, or DEFAULT when that is
     * null. An enabled EditText with no editWidth also takes fallbackWidth when it is set.
     */
    public FieldWidthProperty activeFieldWidth(){
        FieldWidthProperty active = defaultWidth!= null ? defaultWidth : FieldWidthProperty.DEFAULT;
        if(isValueInteractive()){
            if(editWidth != null && getValueView() instanceof EditText){
                active = editWidth;
            }else{
                if(fallbackWidth != null){
                    active = fallbackWidth;
                }
            }
        }
        return active;
    }

    /**
     * A constant pair always carries a placeholder label as well.
     */
    public void assignAsConstant(Context context){
        assignPlaceholderLabel(context);
        constant = true;
    }

    /**
     * The zero-size View is appended, so it only becomes the label at index 0 if this runs before
     * any other child is added.
     */
    public void assignPlaceholderLabel(Context context){
        placeholderLabel = true;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
        View view = new View(context);
        addView(view, params);
    }

    /**
     * Every child must carry LinearLayout.LayoutParams, or the cast in paramsOf throws
     * ClassCastException.
     */
    public int horizontalMargins(){
        int margins = 0;
        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            margins += paramsOf(v).leftMargin + paramsOf(v).rightMargin;
        }
        return margins;
    }

    /**
     * A constant pair inside a horizontal LinearLayout gets a zero-width label so its label takes
     * no room; when exact is false the value may come out narrower than valueWidth.
     */
    void measureLabelAndValueWithMode(int labelWidth, int valueWidth, boolean exact) {
        if(isConstant() && isParentHorizontal()){
            getLabelView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), GMLLayout.UNSPECIFIED_MEASURE);
        }else{
            getLabelView().measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), GMLLayout.UNSPECIFIED_MEASURE);
        }
        if (exact) {
            getValueView().measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY),valueHeightSpec(valueWidth));
        } else {
            getValueView().measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.AT_MOST),valueHeightSpec(valueWidth));
        }
        setMeasuredDimension(totalWidth(),totalHeight());
    }

    /**
     * Both widths are forced exactly here, unlike measureLabelAndValueWithMode.
     */
    void measureLabelAndValue(int labelWidth, int valueWidth){
        getLabelView().measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), GMLLayout.UNSPECIFIED_MEASURE);
        int vhspec = valueHeightSpec(valueWidth);
        getValueView().measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY), vhspec);
        setMeasuredDimension(totalWidth(),totalHeight());
    }

    /**
     * Hook used by totalHeight so a subclass can report a height other than the child's measured
     * one.
     */
    protected int measuredHeight(View v){
        return v.getMeasuredHeight();
    }
    /**
     * Each child's height includes its top and bottom margins, and the tallest one wins.
     */
    private int totalHeight(){
        int height = 0;
        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            height = Math.max(measuredHeight(v) + paramsOf(v).topMargin + paramsOf(v).bottomMargin, height);
        }
        return height;
    }

    /**
     * Widths add up because label and value sit side by side in this layout.
     */
    private int totalWidth(){
        int width = 0;
        for(int i=0; i<getChildCount(); i++){
            View v = getChildAt(i);
            width += v.getMeasuredWidth() + paramsOf(v).leftMargin + paramsOf(v).rightMargin;
        }
        return width;
    }

    /**
     * For an ImageView value, the height comes from BitmapUtils.scaleLength applied to this pair's
     * own layout-params width and height and the value width, and is forced exactly; other views
     * get an unspecified height.
     */
    protected int valueHeightSpec(int valueWidth){
        if(getValueView() instanceof ImageView){
            int height = BitmapUtils.scaleLength(getLayoutParams().width, getLayoutParams().height, valueWidth);
            return MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
            return GMLLayout.UNSPECIFIED_MEASURE;
    }

    /**
     * A parent that is not a LinearLayout counts as not horizontal, so a constant pair there keeps
     * its label width.
     */
    private boolean isParentHorizontal(){
        if(getParent() instanceof LinearLayout){
            return ((LinearLayout)getParent()).getOrientation() == LinearLayout.HORIZONTAL;
        }else{
            return false;
        }
    }

    private LinearLayout.LayoutParams paramsOf(View v){
        return  (LinearLayout.LayoutParams)v.getLayoutParams();
    }
}
