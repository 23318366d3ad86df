package com.eldato.android.component;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The button of a graph panel that shows the selected data point and opens its actions.
 */
public class GraphButton extends AppCompatButton {

	public GraphButton(Context context) {
		super(context);
	}

	public GraphButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
