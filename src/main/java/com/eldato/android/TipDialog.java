/*
 * Shows a tip dialog for a tip id, with title and message taken from fixed strings. A tip is
 * suppressed if it was already shown in this process, if any tip was shown within the last five
 * minutes, or if stored preferences say this tip was confirmed or all tips are deferred. The
 * dialog's two check boxes write those preferences back only when the "Got it" button is pressed.
 */
package com.eldato.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.eldato.android.v2.R;

import java.util.HashSet;

/**
 * provides tips in the form of a dialog AlertBuilder
 */
public abstract class TipDialog {

    /**
     * Static, so the shown ids and the time persist for the whole process; a zero time lets the
     * first tip through, since the clock is far beyond five minutes past zero.
     */
    private static HashSet<String> shownTips = new HashSet<String>();
    private static long lastShownTime = 0;

    /**
     * Shows a Tip message in a new alert dialog.
     * The tip will be shown only if
     * - The user has not already confirmed this tip (with "do not show again")
     * - The tip was not already shown
     * - No tip was shown in the last five minutes
     * - defer_all_tips is not checked
     *
     * @param tipId Catalog ID String to be more readable.  Not translated.
     */
	public static void showTip(final String tipId) 
	{  
		if (shownTips.contains(tipId))
			return;
		
		// 5 * 60 * 1000 is 300000 ms; a tip shown at time T blocks every tip until just after T +
		// 300000.
		if ((System.currentTimeMillis() - lastShownTime) <= (5 * 60 * 1000))
			return;
		
		// check user preferences to see if we can display the tip
		final PreferencesStore store = PreferencesStore.getInstance(AndroidApplicationProvider.getInstance().getCurrentContext());
		
		// Preferences are consulted only after the in-memory checks pass.
		if (store.hasConfirmedTip(tipId))
			return;
		
		if (store.isDeferAllTips())
			return;
		
		Context context = AndroidApplicationProvider.getInstance().getCurrentContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getTipTitle(tipId));
		builder.setMessage(getTipMessage(tipId));
		builder.setIcon(R.drawable.tip2);
		// Not cancelable, so back cannot dismiss it; it closes through the button, whose handler
		// reads the check boxes.
		builder.setCancelable(false);
		
		LinearLayout vertical = new LinearLayout(context);
		vertical.setOrientation(LinearLayout.VERTICAL);

		final CheckBox neverShowAgain = new CheckBox(context);
		neverShowAgain.setText("Don't show this tip again");
		vertical.addView(neverShowAgain);

		final CheckBox neverShowAny = new CheckBox(context);
		neverShowAny.setText("Don't show any tips (also in settings)");

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// Only the second check box gets centred layout params; the first uses the defaults.
		vertical.addView(neverShowAny, params);
		builder.setView(vertical);
		
		builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() 
		{  
			@Override
			public void onClick(DialogInterface dialogInterface, int i) 
			{
				if (neverShowAgain.isChecked())
					store.appendConfirmedTip(tipId);
				
				if (neverShowAny.isChecked())
					store.setDeferAllTips(true);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Recorded as soon as the dialog is shown, so both limits apply whatever the user ticks.
		shownTips.add(tipId);
		lastShownTime = System.currentTimeMillis();
	}
	
	private static String getTipMessage(String tipId) {
		// An unknown id gives an empty message while getTipTitle gives "Unknown tip id", so such
		// an id still shows a dialog.
		String answer = "";
		
		if (tipId.equals("IMAGE_LIST_VIEW_ZOOM")) {
			answer = "You can make the images larger or smaller with a pinch gesture.  Put two fingers on the screen and close or separate to perform the gesture.";
		} else if (tipId.equals("IMAGE_LIST_VIEW_LONG_PRESS")) {
			answer = "You can long press on an image for actions to execute against that image.";
		} else if (tipId.equals("LIST_VIEW_PINCH")) {
			answer = "List views can be altered with a vertical pinch gesture.  Depending on the style of list, this will either size a column, or hide/show more columns.";
		} else if (tipId.equals("LIST_VIEW_LONG_PRESS")) {
			answer = "You can long press on a list item for actions to execute against that list item.";
		} else if (tipId.equals("LIST_VIEW_HEADING_TAP")) {
			answer = "You can sort or filter fields in the list by tapping on the column heading.  The column you tap will be preselected as a sort field.";
		} else if (tipId.equals("GRAPH_VIEW_ZOOM")) {
			answer = "For some graphs, you can zoom in or zoom out with a pinch gesture.  Put two fingers on the screen and close or separate to perform the gesture.";
		} else if (tipId.equals("MAP_VIEW_MENU")) {
			answer = "Touch a marker to see a bubble with information including mileage.  Touch the bubble for a context menu to perform other actions.";
		}
		
		return answer;
	}
	
	private static String getTipTitle(String tipId) {
		String answer = "Unknown tip id";
		
		// Ids must match getTipMessage exactly; an id added in only one of the two methods gets
		// the default there.
		if (tipId.equals("IMAGE_LIST_VIEW_ZOOM") || tipId.equals("IMAGE_LIST_VIEW_LONG_PRESS")) {
			answer = "Image Viewer Tip";
		} else if (tipId.equals("LIST_VIEW_PINCH") || tipId.equals("LIST_VIEW_LONG_PRESS") || tipId.equals("LIST_VIEW_HEADING_TAP")) {
			answer = "List Tip";
		} else if (tipId.equals("GRAPH_VIEW_ZOOM")) {
			answer = "Graph Tip";
		} else if (tipId.equals("MAP_VIEW_MENU")) {
			answer = "Map Tip";
		}
		
		return answer;
	}
}
