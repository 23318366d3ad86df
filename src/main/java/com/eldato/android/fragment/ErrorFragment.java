/*
 * Shows a fixed two-line warning row in a list. Each time the fragment resumes, it also shows an
 * alert dialog with the request's error text, dismissed when it pauses. reloadData and
 * onDataChanged do nothing, so refreshes leave it unchanged.
 */
package com.eldato.android.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.eldato.android.v2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErrorFragment extends BaseFragment {

	private String errorMessage = "Unspecified Error";

	/**
	 * Error dialog currently shown, dismissed when the fragment pauses.
	 */
	private AlertDialog errorDialog;
	
  @Override
  public String getTitle() { return null; }

	@Override
	public void onOptionsMenuChanged(FragmentCallbacks.MenuState state) {
		// do nothing
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// retrieve view, set contentView
		if (contentView != null) {
			// contentView exists, just remove it from the parent
			if (contentView.getParent() instanceof ViewGroup) {
				((ViewGroup)contentView.getParent()).removeView(contentView);
			}

		} else {
			// contentView doesn't exist, create it
			contentView = new ListView(getActivity());
			contentView.setId(android.R.id.list);
		    contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    contentView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		    
			showErrorView();
		}

		// On recreation, the kept list is removed from its old parent before being returned, since
		// a view can have only one parent. The adapter is set only when the list is first built.
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new dialog is built on every resume and onPause dismisses it, so it reappears whenever
		// the fragment comes back.
		String errorText = getNavigation().getViewControllerRequest().getErrorText();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())			
			.setIcon(R.drawable.ic_menu_stop)
			.setTitle("Error")
			.setMessage(errorText)
			.create();
		dialog.show();
		errorDialog = dialog;
	}

	@Override
	public void onPause() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		super.onPause();
	}

  @Override
  public void reloadData(String modelHandle) {

  }

  @Override
  public void onDataChanged(String modelHandle) {

  }


  private void showErrorView() {
		// create simple adapter for single string row
		List<HashMap<String, String>> stringRecord = new ArrayList<HashMap<String, String>>(1);
		stringRecord.add(new ErrorRow(
			"An Unexpected Error Occurred", 
			"The content for this panel could not be rendered.  Press back to try again."));

		// The keys line1 and line2 must match the keys ErrorRow puts; they map to cText1 and
		// cText2.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), stringRecord, R.layout.two_line_list_warning,
			new String[] {"line1", "line2"},
			new int[] {R.id.cText1, R.id.cText2});
		
		((ListView)contentView).setAdapter(adapter);
	}
	
	//// CLASS TO PARSE RECORD ROW /////
	
	@SuppressWarnings("serial")
	class ErrorRow extends HashMap<String, String> {
	
		ErrorRow(String line1, String line2) {
			super();

			this.put("line1", line1);
			this.put("line2", line2);
		}

	}
	
}
