/*
 * Shows one-time usage tips as modal alert dialogs and limits them in two ways. displayTip checks,
 * in order, an in-memory set of ids already shown in this process, a minimum gap since the last
 * tip, and two saved preferences: a per-tip confirmation and a global defer flag. Only after all
 * of these does it build the dialog. The title and message come from the two lookup methods, keyed
 * on the id constants. The static fields are shared by every caller, so a tip shown from any
 * screen counts against the gap for every other tip.
 */
package com.eldato.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldato.android.v2.R;

import java.util.HashSet;

/** This class encapsulates the creation of tips to the user.
 *  Tips are modal alerts that are posted to the activity.
 */
public abstract class TipFactory {
	/**
	 * Tip ids, each also used as the key saved when the user ticks the checkbox, so changing a
	 * value means earlier confirmations stored under it no longer match.
	 */
	public static final String IMAGE_LIST_VIEW_ZOOM = "IMAGE_LIST_VIEW_ZOOM";
	public static final String IMAGE_LIST_VIEW_LONG_PRESS = "IMAGE_LIST_VIEW_LONG_PRESS";

	public static final String LIST_VIEW_PINCH = "LIST_VIEW_PINCH";
	public static final String LIST_VIEW_LONG_PRESS = "LIST_VIEW_LONG_PRESS";
	public static final String LIST_VIEW_HEADING_TAP = "LIST_VIEW_HEADING_TAP";

	public static final String GRAPH_VIEW_ZOOM = "GRAPH_VIEW_ZOOM";

	public static final String MAP_VIEW_MENU = "MAP_VIEW_MENU";


	/**
	 * Ids shown since the process started; nothing here clears it, so a tip is offered at most
	 * once per process even when the box is left unticked.
	 */
	private static HashSet<String> fAlready = new HashSet<String>();
	/**
	 * Starts at 0, so the first tip after launch passes the gap check.
	 */
	private static long fLastTipTime = 0L;
	private static final int GOVENOR = 5 * 60 * 1000;	/* a fixed number of MS between tips */

	public static void displayTip(final String pTipID) {
		if (fAlready.contains(pTipID)) return;
		// Example: with the last tip at 1,000,000 ms, a request at 1,250,000 gives 250,000, which
		// is not above 300,000, so it is dropped rather than queued; at 1,300,001 it passes. A gap
		// of exactly five minutes is still too soon.
		if (System.currentTimeMillis() - fLastTipTime <= GOVENOR) return;		// too soon.


		// The provider's current context both themes the dialog and is used to read the
		// preferences.
		final Context wC = AndroidApplicationProvider.getInstance().getCurrentContext();
		final PreferencesStore wPref = PreferencesStore.getInstance(wC);
		// The saved checks run after the cheap in-memory ones; either a confirmation stored for
		// this id or the global defer setting suppresses the tip.
		if (wPref.hasConfirmedTip(pTipID) || wPref.isDeferAllTips()) return;

		ContextThemeWrapper wWrapper = new ContextThemeWrapper(wC, android.R.style.Theme_Dialog);
		AlertDialog.Builder wBuilder = new AlertDialog.Builder(wWrapper);
		wBuilder.setTitle(getTitleForTip(pTipID));
		wBuilder.setMessage(getMessageForTip(pTipID));
		wBuilder.setIcon(R.drawable.tip2);

		LinearLayout wLL = new LinearLayout(wWrapper);
		wLL.setOrientation(LinearLayout.VERTICAL);
		final CheckBox wCheckbox = new CheckBox(wWrapper);
		wCheckbox.setText("Don't show this again");

		TextView wTV = new TextView(wWrapper);
		wTV.setText("(you can disable tips in settings)");
        LinearLayout.LayoutParams wLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wLP.gravity	= Gravity.CENTER_HORIZONTAL;
        wTV.setLayoutParams(wLP);
		wTV.setTextSize(15f);

		wLL.addView(wCheckbox);
		wLL.addView(wTV);

		// The custom view sits below the message and holds the opt-out checkbox and a centered
		// hint line.
		wBuilder.setView(wLL);
		wBuilder.setPositiveButton("Got it", new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface pDialog, int pWhichButton) {
				// Only a ticked box saves the id; otherwise the tip can come back in a later
				// process.
				if (wCheckbox.isChecked()) {
					wPref.appendConfirmedTip(pTipID);
				}
			}
		});
		AlertDialog wDialog = wBuilder.create();
		wDialog.show();
		// Recorded right after show(), before the user answers, so a second request for this id in
		// the same process is ignored whatever the user chooses.
		fAlready.add(pTipID);
		fLastTipTime = System.currentTimeMillis();
	}

	private static String getMessageForTip(String pTipID) {
		// An id not matched below gets an empty message, paired with the fallback title.
		String wAnswer = "";

		if (pTipID.equals(IMAGE_LIST_VIEW_ZOOM)) {
			wAnswer = "You can make the images larger or smaller with a pinch gesture.  Put two fingers on the screen and close or separate to perform the gesture.";
		} else if (pTipID.equals(IMAGE_LIST_VIEW_LONG_PRESS)) {
			wAnswer = "You can long press on an image for actions to execute against that image.";
		} else if (pTipID.equals(LIST_VIEW_PINCH)) {
			wAnswer = "List views can be altered with a vertical pinch gesture.  Depending on the style of list, this will either size a column, or hide/show more columns.";
		} else if (pTipID.equals(LIST_VIEW_LONG_PRESS)) {
			wAnswer = "You can long press on a list item for actions to execute against that list item.";
		} else if (pTipID.equals(LIST_VIEW_HEADING_TAP)) {
			wAnswer = "You can auto-size the column width to the data by double tapping the column heading.";
		} else if (pTipID.equals(GRAPH_VIEW_ZOOM)) {
			wAnswer = "For some graphs, you can zoom in or zoom out with a pinch gesture.  Put two fingers on the screen and close or separate to perform the gesture.";
		} else if (pTipID.equals(MAP_VIEW_MENU)) {
			wAnswer = "Touch a marker to see a bubble with information including mileage.  Touch the bubble for a context menu to perform other actions.";
		}

		return wAnswer;
	}

	private static String getTitleForTip(String pTipID) {
		// Fallback title for any id not matched below; ids are grouped by the view they belong to.
		String wAnswer = "Unknown tip id";

		if (pTipID.equals(IMAGE_LIST_VIEW_ZOOM) || pTipID.equals(IMAGE_LIST_VIEW_LONG_PRESS)) {
			wAnswer = "Image Viewer Tip";
		} else if (pTipID.equals(LIST_VIEW_PINCH) || pTipID.equals(LIST_VIEW_LONG_PRESS) || pTipID.equals(LIST_VIEW_HEADING_TAP)) {
			wAnswer = "List Tip";
		} else if (pTipID.equals(GRAPH_VIEW_ZOOM)) {
			wAnswer = "Graph Tip";
		} else if (pTipID.equals(MAP_VIEW_MENU)) {
			wAnswer = "Map Tip";
		}

		return wAnswer;
	}
}
