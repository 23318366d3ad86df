/*
 * A ListView that turns off over-scroll when constructed, so the list stops at its ends without
 * over-scroll effects; dispatchDraw passes straight through to the superclass.
 */
package com.eldato.android.component.cVCalendarView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

public class DayListView extends ListView {

  private Paint paint = new Paint();
  private Rect  rect  = new Rect();
  float thirtyDpInPx = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics() );

  public DayListView( Context context, AttributeSet atts ) {

    super( context, atts );

    setOverScrollMode(View.OVER_SCROLL_NEVER);

  }

  @Override
  protected void dispatchDraw( Canvas canvas ) {

    super.dispatchDraw( canvas );

  }

}
