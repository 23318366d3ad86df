/*
 * Fits a row of annotation buttons to the width it is given by measuring twice. A first
 * unconstrained pass, with the image area hidden and button minimum widths at zero, records how
 * wide the buttons naturally need to be. The real pass then compares that width with the exact
 * width offered. If the row is too wide, the edit set is hidden and the column count drops from
 * seven to four. If it fits, every button is stretched to an equal share of the width, capped at
 * 120 dp. A configuration change resets the cached width and shows the edit set again.
 */
package com.eldato.android.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.eldato.android.v2.R;
import com.eldato.android.util.ViewStyles;

/**
 *
 * ImageAnnotaterLayout
 *
 * Custom layout for the image annotater
 *
 */
public class ImageAnnotaterLayout extends RelativeLayout {

  public LinearLayout getAllButtonSet() {
    return (LinearLayout) findViewById(R.id.cAllButtonsSet);
  }

  private LinearLayout getEditSet() {
    return (LinearLayout) findViewById(R.id.cEditSet);
  }

  public RelativeLayout getImageViewWrapper() {
    return (RelativeLayout) findViewById(R.id.imageViewWrapper);
  }

  public ImageView getImageView() {
    return (ImageView) findViewById(R.id.imageView);
  }

  public Button getClearButton() {
    return (Button) findViewById(R.id.clearButton);
  }

  public Button getRedoButton() {
    return (Button) findViewById(R.id.redoButton);
  }

  public Button getUndoButton() {
    return (Button) findViewById(R.id.undoButton);
  }

  public Button getSaveButton() {
    return (Button) findViewById(R.id.saveButton);
  }

  public Button getTextButton() {
    return (Button) findViewById(R.id.textButton);
  }

  public Button getLineButton() {
    return (Button) findViewById(R.id.lineButton);
  }

  public ToggleButton getLineModeButton() {
    return (ToggleButton) findViewById(R.id.lineModeButton);
  }

  public ImageAnnotaterLayout(Context context) {
    super(context);
  }

  public ImageAnnotaterLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageAnnotaterLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Column counts used to split the available width: seven while the edit set is shown, four once
   * it is hidden.
   */
  private static int DEFAULT_COLUMNS = 7;
  private static int EDIT_COLUMNS = 4;

  private int columns = DEFAULT_COLUMNS;
  /**
   * Natural width from the unconstrained pass; -1 means it must be measured again on the next
   * onMeasure.
   */
  private int measuredWidth = -1;

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    measuredWidth = -1;
    getEditSet().setVisibility(VISIBLE);
    columns = DEFAULT_COLUMNS;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // first run, let's see what super onMeasure results in
    if (measuredWidth == -1) {
      getImageViewWrapper().setVisibility(GONE);
      setButtonMinWidth(0);
      // A spec of 0 is UNSPECIFIED mode with size 0, so the children report their natural sizes.
      super.onMeasure(0,0);
      measuredWidth = getMeasuredWidth();
      getImageViewWrapper().setVisibility(VISIBLE);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int measureMode = MeasureSpec.getMode(widthMeasureSpec);
    int availableWidth   = MeasureSpec.getSize(widthMeasureSpec);

    if (measureMode == MeasureSpec.EXACTLY) {

      // The check "& GONE == 0" is true unless the edit set is already GONE, so the edit set is
      // hidden only once per reset.
      if (measuredWidth > availableWidth) {
        // layout needs more than we got
        if ((getEditSet().getVisibility() & GONE) == 0) {
          // we are showing the edit set, and the layout needs more space than we got, hide the edit set column
          columns = EDIT_COLUMNS;
          getEditSet().setVisibility(GONE);
          measuredWidth = -1; //forces reevaluation on next run
          invalidate();
        }
      } else {
        // layout needs less than we got, try use the rest
        int minWidth = ViewStyles.pxToDp(availableWidth / columns);
        setButtonMinWidth(ViewStyles.dpToPx(Math.min(120,minWidth)));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
  }

  private void setButtonMinWidth(int dp) {
    // setting min width for the child views of the button set
    getClearButton().setMinWidth(dp);
    getRedoButton().setMinWidth(dp);
    getUndoButton().setMinWidth(dp);
    getSaveButton().setMinWidth(dp);
    getTextButton().setMinWidth(dp);
    getLineButton().setMinWidth(dp);
    getLineModeButton().setMinWidth(dp);
  }
}
