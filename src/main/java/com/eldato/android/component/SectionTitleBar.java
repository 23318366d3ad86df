/*
 * Builds a horizontal, vertically centered bar holding a menu button followed by a bold title,
 * both hidden at first. The button appears once setMenuHost is called, and its clicks call the
 * host's openMenu; the title appears once setTitle receives non-blank text.
 */
package com.eldato.android.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldato.android.fragment.BaseFragment;
import com.eldato.android.v2.R;
import com.eldato.android.util.ViewStyles;
import com.eldato.gml.GlobalGML;

public class SectionTitleBar extends LinearLayout {

	private TextView titleView;
	private ImageButton menuButton;
	private BaseFragment menuHost;

	public SectionTitleBar(Context context) {
		super(context);

		initViews(context);
	}

	// //////////////////////////////////////////////////////////////////
	// Public methods
	// //////////////////////////////////////////////////////////////////
	public void setMenuHost(BaseFragment menuHost) {
		this.menuHost = menuHost;
		// The button stays hidden until this call, so the click listener can only run after a host
		// has been stored.
		this.menuButton.setVisibility(VISIBLE);
	}

	public void setTitle(String title) {
		// Null or whitespace-only titles are ignored, leaving any earlier title and its visibility
		// unchanged.
		if (title != null && title.trim().length() > 0) {
			titleView.setText(title);
			titleView.setVisibility(VISIBLE);
		}
	}

	// //////////////////////////////////////////////////////////////////
	// Private methods
	// //////////////////////////////////////////////////////////////////
	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		// The menu button, hidden until a menu host is set
		menuButton = new ImageButton(context);
		menuButton.setBackgroundDrawable(null);  // transparent
		menuButton.setImageResource(R.drawable.ic_menu_menu_20);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuHost.openMenu();
			}
		});
		menuButton.setVisibility(GONE);

		// Fixes the button height at 30 dp converted to pixels, while its width wraps the icon.
		int size = ViewStyles.dpToPx(30);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
		addView(menuButton, params);

		// The title (only visible once a non-empty title is set)
		titleView = new TextView(context);
		// The color and bold face are set after the text appearance, so they take precedence over
		// what that style supplies.
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		titleView.setTextColor(GlobalGML.getSectionTitleTextColor());
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setVisibility(GONE);
		addView(titleView);
	}
}
