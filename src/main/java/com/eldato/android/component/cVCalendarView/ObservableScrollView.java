/*
 * Forwards each scroll change to the one listener set, if any, after ScrollView has handled it.
 */
package com.eldato.android.component.cVCalendarView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to one ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

  /**
   * Only one listener is kept; setting another replaces it, and null stops the reports.
   */
  private ScrollViewListener scrollViewListener = null;

  public ObservableScrollView( Context context ) {

    super( context );

  }

  public ObservableScrollView( Context context, AttributeSet atts ) {

    super( context, atts );

  }

  public ObservableScrollView( Context context, AttributeSet atts, int defStyle ) {

    super( context, atts, defStyle );

  }

  public void setScrollViewListener( ScrollViewListener scrollViewListener ) {

    this.scrollViewListener = scrollViewListener;

  }

  @Override
  protected void onScrollChanged( int x, int y, int oldx, int oldy ) {

    super.onScrollChanged( x, y, oldx, oldy );

    // Called after super, so the listener sees the view already at its new scroll position.
    if ( scrollViewListener != null ) {
      scrollViewListener.onScrollChanged( this, x, y, oldx, oldy );
    }

  }

}
