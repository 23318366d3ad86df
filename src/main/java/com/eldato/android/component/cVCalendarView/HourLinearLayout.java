/*
 * A LinearLayout that, after its normal drawing, draws a one-pixel line in the calendar divider
 * color along the bottom edge of the canvas clip bounds.
 */
package com.eldato.android.component.cVCalendarView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.eldato.android.v2.R;

public class HourLinearLayout extends LinearLayout {

  private Paint paint = new Paint();
  private Rect  rect  = new Rect();
  float thirtyDpInPx = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics() );

  public HourLinearLayout( Context context, AttributeSet atts ) {

    super( context, atts );

  }

  @Override
  protected void onDraw( Canvas canvas ) {

    super.onDraw( canvas );

    // The clip bounds are read into the reused rect on each draw, so the line follows the region
    // being redrawn.
    canvas.getClipBounds( rect );

    paint.setStyle( Paint.Style.FILL );
    paint.setStrokeWidth( 1f );
    paint.setColor( getResources().getColor( R.color.calendar_divider ) );

    canvas.drawLine( rect.left, rect.bottom,
                     rect.right, rect.bottom,
                     paint
    );

  }

}
