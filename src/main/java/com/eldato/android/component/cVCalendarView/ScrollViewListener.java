package com.eldato.android.component.cVCalendarView;

/**
 * Told every time an ObservableScrollView scrolls, with the new and the previous scroll position.
 */
public interface ScrollViewListener {

  void onScrollChanged( ObservableScrollView scrollView, int x, int y, int oldx, int oldy );

}
