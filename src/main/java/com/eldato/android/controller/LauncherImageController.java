/*
 * Home-screen controller that loads the launcher's workbenches and pre-fetches their web icons
 * before its activity is shown. open fetches the workbench groups and collects http icon URLs. It
 * loads them in the background and blocks until every load has reported success or failure, and
 * errors become message lines for the view. display may first post a one-time password-expiry
 * prompt whose buttons call display again to reach the activity. The initial launcher entry from
 * the preferences is held until reloadLauncher opens it.
 */
package com.eldato.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.FlavorProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.util.UrlBitmapCache;
import com.eldato.model.ApplicationWindowDef;
import com.eldato.model.Workbench;
import com.eldato.model.WorkbenchMenuEntry;
import org.json.JSONException;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.client.app.core.view.DialogDefinition;
import com.b.app.binding.PageLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class LauncherImageController extends ActivityController {

	public static String TAG = LauncherImageController.class.getName();

	private WorkbenchMenuEntry launcher;
	/**
	 * Stays true unless checkDeviceCompliance rejects the device.
	 */
	private boolean compliant = true;
	/**
	 * Null when there is nothing to show. It is set by handleError or the compliance check and
	 * cleared by clearMessages.
	 */
	private String[] messages;
	/**
	 * Workbenches keyed by id for getGroup, filled together with launcherGroups.
	 */
	private Map<String, Workbench> imagesByName;

	private List<Workbench> launcherGroups;

	/**
	 * Set the first time the expiry prompt is posted, so later display calls go straight to the
	 * activity.
	 */
	private boolean passwordPrompted;

	private Class<? extends Activity> activityClass = WorkbenchActivity.getHomeActivityClass();

	public LauncherImageController(DialogDefinition dialog) {
		super(TAG, dialog);
		// Copies the session's save-password setting into the preference store when the controller
		// is created.
		PreferencesStore.getInstance(AndroidApplicationProvider.getInstance().getActivityProvider().getActivity())
				.setSavePasswordAllowed(getSession().isSavePasswordEnabled());
	}

	public void clearMessages() {
		this.messages = null;
	}

	@Override
	public void open() throws ClientException, JSONException, IOException {

		super.open(); 

		final ArrayList<String> imageUrls = new ArrayList<String>();
        // Both sides use the wide dimension, so the size passed to every load is square.
        int dWidth = WorkbenchActivity.getWideDimension();
        int dHeight = WorkbenchActivity.getWideDimension();
        Point size = new Point(dWidth, dHeight);
        
		try {

			// Get the names of all the categories
			this.loadLauncherGroups();
			
			// analyze which images to pre-fetch
			AndroidApplicationProvider.getInstance().getActivityProvider().getUtil().updateProgress("Loading...", "Analyzing launcher images");
			for (Workbench launcherGroup : this.launcherGroups) {
				for (WorkbenchMenuEntry item : launcherGroup.getActions()) {
					final String imageUrl = item.getIconBase();
					// Only icons whose base starts with http are pre-fetched; null or other bases
					// are skipped.
					if (imageUrl != null && imageUrl.startsWith("http")) {
						imageUrls.add(imageUrl);
					}
				}
			}

			final String suffix = "";

			long totalImageLoadTime = System.currentTimeMillis();
			if (imageUrls.size() > 0) {
			    
			    boolean diagnostics = PreferencesStore.getInstance(AndroidApplicationProvider.getInstance().getActivityProvider().getActivity()).getDiagnostics();
			    
			    // At most this many loads are in flight, because each load takes a permit before
			    // starting and its callback gives it back. Diagnostics mode drops the limit to
			    // one, so loads run one after another and progress can name each file.
			    int permits = 5;
			    if (diagnostics) {
			        permits = 1;
			    }
			    
			    final Semaphore pendingSema = new Semaphore(permits, true);
			    
			    // Released once every pending image load has finished
			    final Semaphore completeSema = new Semaphore(1, true);
			    // Taken at once, so the final acquire below blocks until a callback or the failure
			    // path releases it at a zero count.
			    completeSema.acquire();

			    // Starts at the number of URLs and is decremented by onLoaded, onError and the
			    // catch block. For three URLs it reads 2, 1, 0, and the decrement that reaches
			    // zero frees the waiting thread.
			    final PendingCounter counter = new PendingCounter(imageUrls.size());
			    
			    if (!diagnostics) {
                    AndroidApplicationProvider.getInstance().getActivityProvider().getUtil()
                            .updateProgress("Loading...", 
                                    String.format(Locale.getDefault(), "Retrieving launcher images (%d)%s", 
                                            imageUrls.size(), 
                                            suffix));
			    }
			    
				for (final String url : imageUrls) {

				    
				    if (diagnostics) {
				        // Shows the last path segment with %20 turned into spaces: a URL ending in
				        // /Big%20Icon.png adds a line reading Big Icon.png.
				        String suffix2 = "\n" + url.substring(url.lastIndexOf('/') + 1, url.length()).replaceAll("%20", " ");
				        AndroidApplicationProvider.getInstance().getActivityProvider().getUtil()
                            .updateProgress("Loading...", 
                                String.format(Locale.getDefault(), "Retrieving launcher images (%d)%s", 
                                        imageUrls.size(), 
                                        suffix2));
				    }

					boolean acquired = false;
					try {
						 // Kept as a double so the logged elapsed time keeps fractions: 1500 ms
						 // logs as 1.5(s).
						 final double startTime = System.currentTimeMillis();

						 final int permits2 = permits;
						 UrlBitmapCache.BitmapLoadListener listener = new UrlBitmapCache.BitmapLoadListener() {

							 @Override
							 public void onLoaded(Bitmap bitmap) {
                                AppLog.logDebug("Retrieve Bitmap: " + url + " " + ((System.currentTimeMillis() - startTime) / 1000)
                                            + "(s)");
                                // Frees the slot before updating progress so the loop can start
                                // the next load.
                                pendingSema.release();
                                int remaining = counter.decrement();
                                AndroidApplicationProvider.getInstance().getActivityProvider().getUtil()
                                        .updateProgress("Loading...",
                                                String.format(Locale.getDefault(),
                                                        "Retrieving launcher images (%d)%s",
                                                remaining, suffix));
                                // With every load reported, none is left in flight, so the waiting
                                // thread is let go.
                                if (remaining == 0) {
                                    completeSema.release();
                                }
							}

							@Override
							public void onError() {
                                AppLog.logError("Error retrieving bitmap.  Placeholder will remain");
                                pendingSema.release();
                                int remaining = counter.decrement();
                                AndroidApplicationProvider.getInstance().getActivityProvider().getUtil()
                                        .updateProgress("Loading...",
                                                String.format(Locale.getDefault(),
                                                        "Retrieving launcher images (%d)%s",
                                                        remaining, suffix));
                                if (remaining == 0) {
                                    completeSema.release();
                                }
                            }
							 
						 };
						 
						 // Blocks the loop while the full permit count of loads is outstanding.
						 pendingSema.acquire();
						 acquired = true;
						 UrlBitmapCache.loadInBackground(listener, url, size);

					} catch (Throwable t) {
                        AppLog.logError("Bitmap load failed: " + url);
						t.printStackTrace();
						// A permit is returned only if this iteration took one, so a failed
						// acquire does not raise the permit count.
						if (acquired) {
							pendingSema.release();
						}
						// A failure counts as a finished load; otherwise the count would never
						// reach zero and the final wait would never end.
						if (counter.decrement() == 0) {
							completeSema.release();
						}
					}
				}
				
				// Waits for the zero count, then releases at once so the semaphore is not left
				// held.
				completeSema.acquire();
				completeSema.release();
				
				AppLog.logDebug("Total image load time in seconds: "
						+ ((System.currentTimeMillis() - totalImageLoadTime) / 1000.0));
			}
		} catch (Throwable t) {
			// Any failure, including interruption while waiting on a semaphore, becomes message
			// lines through handleError instead of propagating.
			handleError(t);
		}
	}

	public void handleLauncher(WorkbenchMenuEntry launcher) {
		PageLauncher.openPageIfReady(this, launcher);
	}

	/**
	 * An expired session refreshes the page. Otherwise the stored initial launcher entry is opened
	 * once and cleared, so a second call does nothing until it is set again.
	 */
	public void reloadLauncher() {
		if (AndroidApplicationProvider.isSessionExpired()) {
			getApp().refreshPage();
		} else if (launcher != null) {
			handleLauncher(launcher);
			launcher = null;
		}
	}

	/**
	 * Both collections are replaced on every call, so a rejected device or an empty response
	 * leaves empty groups rather than stale ones.
	 */
	public void loadLauncherGroups() throws ClientException, JSONException, IOException {

		this.launcherGroups = new ArrayList<Workbench>();
		this.imagesByName = new HashMap<String, Workbench>();

		if (checkDeviceCompliance()) {

			// When isVersionAtLeast(1, 3, 150) holds, preferences supply several workbenches, the
			// initial launcher entry and a pending notifications page. Otherwise the settings
			// supply a single workbench.
			if (ClientApplication.getInstance().isVersionAtLeast(1, 3, 150)) {

				ApplicationWindowDef launcherResponse = PageLauncher.fetchPreferences(this);
				this.launcher = launcherResponse.getInitialAction();

				getApp().setPendingPage(launcherResponse.getNotificationsAction());

				for (Workbench workbench : launcherResponse.getWorkbenches()) {
					// Workbenches without entries are dropped. With duplicate ids, the map keeps
					// the last and the list keeps all.
					if (workbench.getActions().size() > 0) {
						this.imagesByName.put(workbench.getId(), workbench);
						this.launcherGroups.add(workbench);
					}
				}

			} else {
				Workbench workbench = PageLauncher.fetchSettings(this);
				// The older path applies the same rule: a workbench without entries is dropped.
				if (workbench.getActions().size() > 0) {
					this.imagesByName.put(workbench.getId(), workbench);
					this.launcherGroups.add(workbench);
				}
			}
		}
	}

	public String[] getMessages() {
		return messages;
	}

	public boolean isCompliant() {
		return compliant;
	}

	/**
	 * @param messages
	 *            the messages to set
	 */
	private void setMessages(String[] messages) {
		this.messages = messages;
	}

	public void handleError(Throwable t) {
		// Converts the throwable to display lines through the session, replacing any earlier
		// messages.
		setMessages(getSession().toMessageLines(t));
	}

	public Workbench getGroup(String groupName) {
		return imagesByName.get(groupName);
	}

	public List<Workbench> getGroups() {
		return launcherGroups;
	}

	@Override
	public void display() {
		// Check for password expiry
		if (showPasswordExpiryDialog() == false) {
			// Skipped when the prompt is posted; the prompt's buttons call display again later.
			super.display();
		}
	}

	@Override
	protected Class<?> getActivityClass() {
		return activityClass;
	}

	/**
	 * @return true of a password change dialog will be shown
	 */
	private boolean showPasswordExpiryDialog() {
		// The prompt appears only when the session has a state key and a current workbench and the
		// prompt has not yet been posted by this controller.
		boolean result = getSession().getStateKey() != null && getSession().getCurrentWorkbench() != null
				&& !passwordPrompted;
		if (result) {
			passwordPrompted = true;
			
			// Handles a button click
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
                        // Yes calls display, which now reaches the activity because
                        // passwordPrompted is set, and then runs the session's pending dialog. No
                        // only shows the activity.
                        case DialogInterface.BUTTON_POSITIVE:
                            AlertHelper.runWithProgress(new Runnable() {

                                @Override
                                public void run() {
                                    ActivityController controller = FlavorProvider.getInstance().createHandler(
                                            getSession().getPendingDialogId());

                                    try {
                                        display();
                                        ClientApplication.getInstance().runDialog(controller);
                                    } catch (JSONException | IOException | ClientException e) {
                                        AlertHelper.showError(e);
                                    }

                                }
                            }, "Password expiring soon", "Loading...");
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            display();
                            break;
                    }
				}
			};

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// display popup
					if (getSession().getCurrentWorkbench() != null) {
						// Built only if a current workbench still exists when the posted runnable
						// runs, which is later than the check above.
						AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getCurrentContext());
						// Not cancelable, so the user must pick Yes or No to move on.
						builder.setCancelable(false);
						// The state key text itself is shown as the prompt message.
						builder.setMessage(getSession().getStateKey());
						builder.setPositiveButton("Yes", listener);
						builder.setNegativeButton("No", listener);
						builder.show();
					}
				}
			};

			// Posted through the activity provider's handler rather than shown directly from this
			// call.
			getApp().getActivityProvider().getUtil().getHandler().post(r);
		}
		return result;
	}

	/**
	 * Returns false, records a single message and clears compliant when the session forbids
	 * jailbroken devices and the provider reports being online. Otherwise it returns true.
	 */
	private boolean checkDeviceCompliance() {

		boolean result = false;
		if (getSession().isJailbreakForbidden() && AndroidApplicationProvider.getInstance().isOnline()) {
			String[] messages = { "This device does not comply with your companies requirements." };
			setMessages(messages);
			compliant = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Shared by the loading loop and the load callbacks. decrement is synchronized, so calls from
	 * different threads each get a distinct remaining count.
	 */
	private class PendingCounter {
        int count;

        PendingCounter(int count) {
            this.count = count;
        }
        
        synchronized int decrement() {
            return --count;
        }
	}

}
