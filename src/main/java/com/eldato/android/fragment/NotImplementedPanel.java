/*
 * Shows a fixed placeholder layout for a panel with no implementation. The view is inflated once
 * and reused, and the data and menu callbacks do nothing.
 */
package com.eldato.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldato.android.v2.R;

/**
 * Shown for a panel that is not implemented.
 */
public class NotImplementedPanel extends BaseFragment {

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the kept view is removed from its old container
		// before it is returned again.
		if(contentView != null) {
			if(contentView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup)contentView.getParent();
				parent.removeView(contentView);
			}	
		} else {
			contentView = inflater.inflate(R.layout.panel_not_implemented, container, false);
			contentView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
		return contentView;
	}

	@Override
	public void reloadData(String tag) { }

	@Override
	public void onDataChanged(String key) { 
	}

	@Override
	public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) { }

}
