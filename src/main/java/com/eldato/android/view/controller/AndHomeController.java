/*
 * Controls the home page: it lists the workbenches available after logon and records any startup
 * errors that the home activity can show. The constructor picks HomeActivity when the modern
 * launcher is enabled on Honeycomb or later, otherwise HomeActivityLegacy, and saves the tenant's
 * save-password setting into preferences. initialize loads the workbenches and, for the modern
 * launcher, preloads their http icons; any failure becomes startup error messages instead of an
 * exception. Workbenches are kept both as an ordered list and as a map by id, and both stay null
 * until loadWorkbench runs.
 */
package com.eldato.android.view.controller;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.EldatoPreferences;
import com.eldato.android.activity.HomeActivity;
import com.eldato.android.activity.HomeActivityLegacy;
import com.eldato.android.util.LauncherBitmapCache;
import com.eldato.soi.v02.connector.json.WSWorkbench;
import com.eldato.soi.v02.connector.json.WSWorkbenchLaunchAction;
import com.selnero.java.client.Application;
import com.selnero.java.client.ServiceException;
import com.selnero.java.client.controller.model.HomePageControllerUtil;
import com.selnero.java.client.view.AbstractControlledView;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndHomeController extends AndAbstractViewController
{
  /**
   * Used as this controller's handle when the base constructor runs.
   */
  public static String CONTROLLER_HANDLE = AndHomeController.class.getName();
  
  /**
   * Null means no startup errors; hasStartupErrors relies on that.
   */
  private String[] fStartUpErrors;
  /**
   * Starts true and is set to false only by the device checks; clearStartupErrors leaves it
   * unchanged.
   */
  private boolean fStartUpErrorsAllowRetry = true;
  
  private List<WSWorkbench> fWorkbenchList;
  private Map<String,WSWorkbench> fWorkbenchMap;
  
  /**
   * Fixed at construction, so a later change to the launcher setting does not switch activities
   * for this controller.
   */
  private Class<? extends Activity> fActivityClass;
  
  public AndHomeController(AbstractControlledView pView)
  {
    super(CONTROLLER_HANDLE, pView);
    if( (getCvApplication().useModernLauncher() && (AndroidApplicationProvider.getInstance().isOsHoneycombOrGreater())) )
    {
      fActivityClass = HomeActivity.intentClass();
    }
    else
    {
      fActivityClass = HomeActivityLegacy.intentClass();
    }
    // capture the preference when we create the home controller
    EldatoPreferences wCP = EldatoPreferences.getInstance(AndroidApplicationProvider.getInstance().getCurrentActivity().getActivity());
    // Requires a current activity at construction time, since the preferences are opened from it.
    wCP.setSavePasswordAllowed(getCvApplication().getTPAllowSavePassword());
  }
  
  public void clearStartupErrors()
  {
    fStartUpErrors = null;
  }
  
  /**
   * Calls the base initialization first; only the workbench load and icon preload are wrapped, so
   * exceptions from super.initialize still propagate.
   */
  @Override
  public void initialize() throws JSONException, IOException, ServiceException, ServiceException
  {
    super.initialize();
    try
    {
      // When the device checks fail, this returns normally with empty collections and the errors
      // already recorded.
      loadWorkbench();
      
      // preload all the graphics
      if(getCvApplication().useModernLauncher())
      {
        // Icons are fetched one after another at the ideal launcher size, so startup time grows
        // with the number of actions; a failure on one icon stops the rest.
        for (WSWorkbench wWB : fWorkbenchList) 
        {
          for (WSWorkbenchLaunchAction wLA : wWB.getActions()) 
          {
            String wImageName = wLA.getIconBase();
            if( wImageName != null && wImageName.startsWith("http"))
            { // legacy launcher is not http based
              // The difference is divided by 1000 as a double, so 1500 ms logs as 1.5.
              double wNow = System.currentTimeMillis();
              LauncherBitmapCache.getBitmap(wImageName, new Point(HomeActivity.idealLauncherSize(), HomeActivity.idealLauncherSize()));
              Log.i("eldato", "Retrieve Bitmap: " + wImageName + " " + ((System.currentTimeMillis() - wNow)/1000) + "(s)");  // log roughly how long it takes
            }
          } 
        }
      }
    }
    catch(Throwable pT)
    {
      // Any Throwable, including errors, is turned into messages through getMessagesForException;
      // the retry flag is left as it was.
      setStartupErrors(pT);
    }
  }
  
  public void launchAction(WSWorkbenchLaunchAction pLaunchAction)
  {
    HomePageControllerUtil.launchActionGated(this, pLaunchAction);
  }
  
  /**
   * Replaces both collections on every call, so reloading drops workbenches that no longer
   * qualify.
   */
  public void loadWorkbench() throws JSONException, IOException, ServiceException
  {
    // handles both single and multi-workbench logins
    fWorkbenchList = new ArrayList<WSWorkbench>();
    fWorkbenchMap = new HashMap<String,WSWorkbench>();
    if( isDeviceAllowed()) 
    {
      // Servers at 1.3.150 or newer get the multi-workbench request; older ones get a single
      // workbench.
      if(Application.getInstance().isServerVersionAtLeast(1, 3, 150))
      {
        List<WSWorkbench> wMulti = HomePageControllerUtil.getWorkbenchMulti(this);
        for (WSWorkbench wWB : wMulti)
        {
          // Workbenches with no actions are dropped; if two share an id, the list keeps both while
          // the map keeps the later one.
          if(wWB.getActions().size() > 0)
          {
            fWorkbenchMap.put(wWB.getId(), wWB);
            fWorkbenchList.add(wWB);
          }
        }
      }
      else
      { // we are not on the exact build level with support for multiple workbences, force it to single
        WSWorkbench wWB = HomePageControllerUtil.getWorkbench(this);
        if(wWB.getActions().size() > 0)
        {
          fWorkbenchMap.put(wWB.getId(), wWB);
          fWorkbenchList.add(wWB);
        }
      }
    }
  }
  
  /**
   * Returns null when no workbench qualified; requires loadWorkbench to have run, since the list
   * is null before that.
   */
  public WSWorkbench getFirstWorkbench()
  {
    WSWorkbench wAnswer = null;
    if(fWorkbenchList.size() > 0)
    {
      wAnswer = fWorkbenchList.get(0);
    }
    return (wAnswer);
  }
  
  public String[] getStartupErrors()
  {
    return (fStartUpErrors);
  }
  
  public boolean getStartupErrorsAllowRetry()
  {
    return (fStartUpErrorsAllowRetry);
  }
  
  public boolean hasStartupErrors()
  {
    return(getStartupErrors() != null);
  }
  
  public void setStartupErrors(String[] pErrors)
  {
    fStartUpErrors = pErrors;
  }

  /**
   * Converts the throwable into user-facing messages through the application and stores them.
   */
  public void setStartupErrors(Throwable pThrowable)
  {
    setStartupErrors(getCvApplication().getMessagesForException(pThrowable));
  }

  
  /**
   * Returns null for an unknown id.
   */
  public WSWorkbench getWorkbench(String pId)
  {
    return (fWorkbenchMap.get(pId));
  }
  
  /**
   * Returns the live list, so callers see later reloads only if they fetch it again.
   */
  public List<WSWorkbench> getWorkbenches()
  {
    return(fWorkbenchList);
  }

  @Override
  protected Class<?> getActivityClass() 
  {
    return(fActivityClass);
  }

  /**
   * Returns false and records a non-retryable error when the device is rejected. The root check
   * comes first, so a rooted pre-Honeycomb device gets only the root message.
   */
  private boolean isDeviceAllowed() 
  {
    boolean wAnswer = true;
    boolean wIsHoneycombOrGreater = getAndroidApplicationProvider().isOsHoneycombOrGreater();
    boolean wUseThirdPartyApps = getCvApplication().getTPUseThirdPartyApps();
    boolean wForbidJailbrokenDevices = getCvApplication().getTPForbidJailbrokenDevices();

    if (wForbidJailbrokenDevices && AndroidApplicationProvider.getInstance().isRootAvailable()) {
      setStartupErrors(new String[]{String.format("This device does not comply with your companies requirements.")});
      fStartUpErrorsAllowRetry = false;
      wAnswer = false;
    } else if (!wUseThirdPartyApps && !wIsHoneycombOrGreater) {
      // Pre-Honeycomb devices are rejected only when the tenant does not allow third-party apps.
      setStartupErrors(new String[]{String.format("The version of your Android operating %s system does not meet your companies requirements (Honeycomb 3.0 or greater)", Build.VERSION.RELEASE)});
      fStartUpErrorsAllowRetry = false;
      wAnswer = false;
    }

    return wAnswer;
  }

  
}
