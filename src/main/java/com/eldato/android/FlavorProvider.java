package com.eldato.android;

import android.app.Activity;
import android.content.Context;

import android.content.Intent;

import com.eldato.android.v2.R;
import com.eldato.android.action.Action;
import com.eldato.android.action.ServerAction;
import com.eldato.android.controller.ActivityController;
import com.eldato.android.controller.ChangePasswordController;
import com.eldato.android.controller.ResetPasswordController;
import com.eldato.model.MenuDef;

/**
 * Hook points for app-specific behavior; each default here applies until a subclass overrides it.
 */
public class FlavorProvider {

	private static FlavorProvider instance;

	protected FlavorProvider() {
	}

	/**
	 * The flavor built into this app; created on first use.
	 */
	public static FlavorProvider getInstance() {
		if (instance == null) {
			instance = new CvFactoryImpl();
		}
		return instance;
	}

	public String getPlatformName() {
		return "";
	}

	public String getUserAgent() {
		return "";
	}

	/** the values returned are the action ids of the menu options to offer
	 * this is used to limit menu selections available to the user at runtime; null means all are available
	 * @return the allowed action ids, or null
	 */
	public String[] getAllowedNames() {
		return null;
	}

	/**
	 * A null list admits every action. An empty list admits none. A null action is admitted only
	 * when the list is null. Ids must match exactly, case included.
	 */
	public boolean isAllowed(Action pMenuAction) {

		// getAllowedNames() is called again below, so an override should return the same
		// answer on each call.
		boolean wAnswer = getAllowedNames() == null;

		if (!wAnswer && pMenuAction != null) {
			for (String wActionID : getAllowedNames()) {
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
	public boolean isAllowed(MenuDef pMenuDef) {

		boolean wAnswer = getAllowedNames() == null;

		if (!wAnswer && pMenuDef != null) {
			for (String wActionID : getAllowedNames()) {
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
	public boolean isAllowed(ServerAction pDefMenuAction) {

		boolean wAnswer = getAllowedNames() == null;

		if (!wAnswer && pDefMenuAction != null) {
			for (String wActionID : getAllowedNames()) {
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
	public void initialize(Context pContext, String pActionID) {
	}

	/**
	 * Returns null unless overridden.
	 */
	public String getTenantId() {
		return null;
	}

	public int getAnalyticsID() {
		return R.xml.global_tracker;
	}

	public boolean isEnabled() {
		return true;
	}

	/** OVERRIDE ME WHEN OVERRIDING CvFactoryBase **/
	public AndroidApplicationProvider createController(Activity pActivity) {
		return new AndroidApplicationProvider(pActivity);
	}

	public AppConfig createPreferences() {
		return new AppConfig();
	}

	/**
	 * Returns null unless overridden.
	 */
	public BrandStyle createNavigator() {
		return null;
	}

	/**
	 * The same defaults that createPreferences builds.
	 */
	public AppConfig getAppConfig() {
		return createPreferences();
	}

	/**
	 * The beta flavor skips crash reporting and the root check. Returns false unless overridden.
	 */
	public boolean isBeta() {
		return false;
	}

	/**
	 * Whether pending pages are kept and the device description and id are sent. Returns true
	 * unless overridden.
	 */
	public boolean isLoggable() {
		return true;
	}

	/**
	 * An in-app viewer for a web URL. Returns null unless overridden.
	 */
	public Intent createViewIntent(Context pContext, String pUrl) {
		return null;
	}

	/**
	 * The controller behind the forgot-password link, which walks the server's challenges for the
	 * typed user id; a flavor that returns null hides the link.
	 */
	public ActivityController getForgotPasswordController(String pUserId) {
		return new ResetPasswordController(ResetPasswordController.PasswordEventType.forgot, pUserId);
	}

	/**
	 * The controller run when the user agrees to change a password that is about to expire; the
	 * session's pending dialog id names the user.
	 */
	public ActivityController createHandler(String pUserName) {
		return new ChangePasswordController(pUserName);
	}

	/**
	 * Pins for the authorized http client. Returns null unless overridden.
	 */
	public CertificatePinner getCertificatePinner() {
		return null;
	}
}
