package com.eldato.android;

import android.app.Activity;
import android.content.Context;

import com.eldato.android.v2.R;
import com.eldato.android.menu.DefMenuAction;
import com.eldato.android.menu.MenuAction;
import com.eldato.soi.v02.connector.json.WSMenuDef;

/**
 * Hook points for app-specific behavior; each default here applies until a subclass overrides it.
 */
public class CvFactoryBase {

	protected CvFactoryBase() {
	}

	public String getSeedUserID() {
		return "";
	}

	public String getSeedPassword() {
		return "";
	}

	/** the values returned are the action ids of the menu options to offer
	 * this is used to limit menu selections available to the user at runtime; null means all are available
	 * @return the allowed action ids, or null
	 */
	public String[] availableMenuOptions() {
		return null;
	}

	/**
	 * A null list admits every action. An empty list admits none. A null action is admitted only
	 * when the list is null. Ids must match exactly, case included.
	 */
	public boolean includeMenuOption(MenuAction pMenuAction) {

		// availableMenuOptions() is called again below, so an override should return the same
		// answer on each call.
		boolean wAnswer = availableMenuOptions() == null;

		if (!wAnswer && pMenuAction != null) {
			for (String wActionID : availableMenuOptions()) {
				if (wActionID.equals(pMenuAction.getId())) {
					wAnswer = true;
					break;
				}
			}
		}

		return wAnswer;
	}

	/**
	 * Same rule as the MenuAction overload, matched on the definition's action id.
	 */
	public boolean includeMenuOption(WSMenuDef pMenuDef) {

		boolean wAnswer = availableMenuOptions() == null;

		if (!wAnswer && pMenuDef != null) {
			for (String wActionID : availableMenuOptions()) {
				if (wActionID.equals(pMenuDef.getActionId())) {
					wAnswer = true;
					break;
				}
			}
		}

		return wAnswer;
	}

	/**
	 * Same rule as the MenuAction overload, matched on getId().
	 */
	public boolean includeMenuOption(DefMenuAction pDefMenuAction) {

		boolean wAnswer = availableMenuOptions() == null;

		if (!wAnswer && pDefMenuAction != null) {
			for (String wActionID : availableMenuOptions()) {
				if (wActionID.equals(pDefMenuAction.getId())) {
					wAnswer = true;
					break;
				}
			}
		}

		return wAnswer;
	}

	/** a subclass can implement this method to handle a client side menu action.
	 * The default implementation does nothing.
	 *
	 * @param pContext - a context that can be used to launch a dialog, etc
	 * @param pActionID - the id of the action to handle
	 */
	public void fireClientAction(Context pContext, String pActionID) {
	}

	/**
	 * Returns null unless overridden.
	 */
	public String getWhiteLabelId() {
		return null;
	}

	public int getAnalyticsID() {
		return R.xml.global_tracker;
	}

	public boolean isCancelCommunicationsAllowed() {
		return true;
	}

	/** OVERRIDE ME WHEN OVERRIDING CvFactoryBase **/
	public AndroidApplicationProvider newProvider(Activity pActivity) {
		return new AndroidApplicationProvider(pActivity);
	}

	public EldatoPreferencesDefaults newPreferenceDefaults() {
		return new EldatoPreferencesDefaults();
	}

	/**
	 * Returns null unless overridden.
	 */
	public BrandingSpec newBrandingSpec() {
		return null;
	}
}
