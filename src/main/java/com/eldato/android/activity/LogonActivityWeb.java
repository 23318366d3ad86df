/*
 * Runs sign-on inside a WebView, starting from the logon URL passed in the intent. Each finished
 * page is checked, and when a page on the configured domain whose URL contains /SAMLResponse
 * loads, injected script sends the page's HTML back through the HTMLOUT bridge. The bridge cuts
 * out the JSON object and wraps it as a service result for the host path taken from that URL. It
 * then stores the login settings and passes the result to the logon controller. onResume clears
 * caches and temporary storage every time, then decides whether to relaunch, resume from branded
 * mode or exit.
 */
package com.eldato.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.ClientApplication;
import com.app.core.LoginSettings;
import org.json.JSONObject;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppConfig;
import com.eldato.android.FlavorProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.StorageDirs;
import com.eldato.android.v2.R;
import com.eldato.android.fragment.ImagePickerPanel;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.controller.LogonController;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.LogonActivityWeb;
import com.eldato.model.AbstractJsonService;
import com.eldato.model.JsonCall;
import com.eldato.model.ServiceResult;
import com.eldato.model.SystemContext;

import java.util.Locale;

public class LogonActivityWeb extends CvBaseActivity implements MenuItem.OnMenuItemClickListener, BrandedMode {

  /**
   * Intent extra keys: the URL to open first, and the tenant the logon is for, which is compared
   * with the stored tenant on each resume.
   */
  public static final String LOGON_URL = "ELDATO_LOGON_URL";
  public static final String TENANT_ID = "TENANT_ID";

  /**
   * Static so it outlives this activity instance; once a logon succeeds, the next onResume closes
   * the app, unless the tenant changed or branded mode is pending.
   */
  private static boolean fProgressedPassedSignon = false;

  private static final String ELDATO_DOMAIN = "eldato.net";
  private static final boolean TEST_BASIC_AUTH_PROMPT = false;

  public static Class<?> intentClass() {
    return LogonActivityWeb.class;
  }

  private String fHostPath;
  private String fTenantId;

  private boolean fBackPressed = false;
  /**
   * Set on the UI thread when the result page loads and read by the JavaScript bridge on another
   * thread, hence volatile. It lets only the first processHTML call after that page through.
   */
  private volatile boolean fResultPending = false;
  /**
   * Set through setBrandedMode; the next onResume clears it and resumes the app from branded mode
   * instead of shutting down.
   */
  private boolean fBrandedMode = false;

  @Override
  public void handleSessionNotFound() {
    // nothing to do
  }

  @Override
  public void onBackPressed() {
    fBackPressed = true;
    super.onBackPressed();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {

    ActivityDialogController.initialize(this);
    initController();
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String logonUrl = intent.getStringExtra(LOGON_URL);
    fTenantId = intent.getStringExtra(TENANT_ID);

    initView();
    // The brand image is shown without spinning until the first page finishes and onPageFinished
    // swaps in the WebView.
    showStatusView(false);
    cWebView.loadUrl(logonUrl);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.logon, menu);

    cMenuMarket   = menu.findItem(R.id.cMenuMarket);
    cMenuMarket.setOnMenuItemClickListener(this);

    cMenuSettings = menu.findItem(R.id.cMenuSettings);
    cMenuSettings.setOnMenuItemClickListener(this);

    cMenuVersion  = menu.findItem(R.id.cMenuVersion);
    cMenuVersion.setOnMenuItemClickListener(this);

    cMenuMarket.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    cMenuSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  @Override
  public boolean onMenuItemClick(MenuItem pMenuItem) {

    // True means the click was handled here; the market item and unknown items return false, even
    // after the market intent is started.
    boolean status = true;

    if (pMenuItem == cMenuSettings) {

      Intent settings = new Intent(getBaseContext(), LogonPreferencesActivity.getPreferencesActivityClass());
      startActivity(settings);

    } else if (pMenuItem == cMenuVersion) {

      String title = "Software Version";
      String message =
              "The current version of your client downloaded from the Android Market is: "
                      + AndroidApplicationProvider.getInstance().getVersionName()
                      + "\nThe version of your Android platform is: "
                      + Build.VERSION.RELEASE;

      AlertHelper.showInfo(title, message);

    } else if (pMenuItem == cMenuMarket) {

      // Open the app's page through the market URI scheme

      AppConfig appConfig = FlavorProvider.getInstance().getAppConfig();
      Intent marketIntent = new Intent(Intent.ACTION_VIEW);
      marketIntent.setData(Uri.parse("market://details?id=" + appConfig.getAppId()));

      // Devices with no app for market: URIs throw ActivityNotFoundException, which becomes an
      // info alert.
      try {
        startActivity(marketIntent);
      } catch (ActivityNotFoundException pX) {
        AlertHelper.showInfo("Android Play Store", "The Android Play Store is not available.");
      }
      status = false;
    } else {

      status = false;
    }

    return( status );
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only an exit that follows a back press kills the process; a destroy without one leaves the
    // process running.
    if (fBackPressed) {
      // leaving through the back button ends the process
      System.exit(0);
    }
  }

  @Override // Activity
  public void onResume() {
    super.onResume();

    // Every resume clears temporary files, image caches, storage directories and the call timer,
    // and resets the tenant selection, so each logon starts from empty state.
    DocumentFileActivity.clearTempDir(this);
    ImagePickerPanel.createImageCache(this).clear();
    AsyncImageLoader.createDiskCache(this).clear();

    JsonCall.resetLastCallTime();

    StorageDirs.clearAll(this);
    PreferencesStore store = PreferencesStore.getInstance(this);
    store.setTenantProfileSelection(0); // always revert to the first tenant profile
    store.setMultiTenant(false);

    // store.getTenantId(0) must not be null here, or equals throws. A tenant that differs from the
    // one this activity was opened for restarts the logon.
    if (!(store.getTenantId(0).equals(fTenantId))) {
      // tenancy has changed, need to restart
      relaunchIntent();
    } else if (fBrandedMode) {
      fBrandedMode = false;
      AndroidApplicationProvider.getInstance().resumeFromBrandedMode();
    } else if (fProgressedPassedSignon) {
      // the user has already progressed passed the signon phase, shut the app down
      shutItDown();
    }
  }

  @Override
  public void setBrandedMode() {
    fBrandedMode = true;
  }

  private LogonController getLogonViewController() {
    return (LogonController) getUtil().getViewController();
  }

  private void initController() {
    // A new controller context is only created when the intent lacks one, so an activity recreated
    // from the same intent keeps its existing controller.
    if(getIntent().getExtras() == null || getIntent().getExtras().get("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT") == null) {
      LogonController controller = new LogonController();
      Intent intent = getIntent();
      intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT",new ControllerContext(controller));
      ClientApplication.getInstance().openDialog(controller);
    }
  }

  /**
   * Compares the parsed, lower-cased host, so the domain itself or any subdomain matches. A URL
   * with no host, or with the domain only in its path or query, gives false.
   */
  private static boolean isEldatoHost(String url) {
    String host = Uri.parse(url).getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    return host.equals(ELDATO_DOMAIN) || host.endsWith("." + ELDATO_DOMAIN);
  }

  private void initHostPath(String url) {
    if (url != null) {
      int index = url.indexOf(ELDATO_DOMAIN);
      if (index > -1) {
        int indexOfPathDelim = url.indexOf("/",index+(ELDATO_DOMAIN.length()+1));
        if (indexOfPathDelim > -1) {
          fHostPath = url.substring(0,indexOfPathDelim);
        }
      }
    }
  }

  private void initView() {
    // The status view is added before the WebView, so the WebView lies on top; the two are swapped
    // purely by visibility.
    FrameLayout root = new FrameLayout(this);
    setContentView(root);
    root.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    root.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    root.setBackgroundColor(Color.WHITE);

    cAnimation = newAnimation();
    cStatusView = newStatusView();
    root.addView(cStatusView);
    cStatusView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    cStatusView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

    cWebView = newWebView();
    root.addView(cWebView);
  }

  private RotateAnimation newAnimation() {

    // One full turn about the view's centre every 5 seconds, repeating until the animation is
    // cleared.
    RotateAnimation result = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    result.setDuration(5000);
    result.setInterpolator(new LinearInterpolator());
    result.setRepeatMode(Animation.RESTART);
    result.setRepeatCount(Animation.INFINITE);

    return result;
  }

  private View newStatusView() {
    ImageView imageView = new ImageView(this);
    Point displaySize = new Point();
    AndroidApplicationProvider.getInstance().getCurrentDisplay().getSize(displaySize);
    imageView.setImageResource(R.drawable.brand_icon_1024);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setAdjustViewBounds(true);
    return imageView;
  }

  private WebView newWebView() {
    final WebView result = new WebView(this);
    result.getSettings().setJavaScriptEnabled(true);
    // Pages reach processHTML and cvChildCount as window.HTMLOUT, and the script injected in
    // onPageFinished relies on this name.
    result.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
    result.getSettings().setBuiltInZoomControls(true);
    result.getSettings().setSupportZoom(true);
    result.getSettings().setDisplayZoomControls(false);

    result.setWebViewClient(new WebViewClient() {

      @Override
      public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        WebResourceResponse response = null;
        return response;
      }

      @SuppressLint("NewApi")
      @Override
      public void onPageFinished(WebView webView, String url) {
        showWebView();

        super.onPageFinished(webView, url);

        if (getAndroidApplicationProvider().isSmallScreen(LogonActivityWeb.this)) {
        }

        // Each finished page is scrolled back to the top while keeping its horizontal position.
        webView.scrollTo(webView.getScrollX(),0);

        // once the SAML response page is reached, save the host path and read the result
        if (url != null) {
          // The host is checked on the parsed URL rather than by substring, so a page elsewhere
          // whose URL merely mentions the domain does not trigger the result read.
          if (isEldatoHost(url) && url.contains("/SAMLResponse")) {
            initHostPath(url);
            // The flag is set before the script is loaded, because processHTML drops any call that
            // arrives while it is false.
            fResultPending = true;
            // The script wraps the html element's inner markup in head tags and passes it as one
            // string to the bridge.
            webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
          }
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        System.out.println(description);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Every HTTP auth challenge opens the credential dialog: Continue or Enter passes the
        // typed credentials to the handler, and Cancel closes the app.
        openPasswordPrompt(handler);
      }

    });

    return result;
  }

  private void openPasswordPrompt(final HttpAuthHandler handler) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);

    TextView userLabel = new TextView(this);
    userLabel.setText("User Name");
    layout.addView(userLabel);
    final EditText usernameField = new EditText(this);
    usernameField.setSingleLine();
    usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
    layout.addView(usernameField);

    TextView passwordLabel = new TextView(this);
    passwordLabel.setText("Password");
    layout.addView(passwordLabel);
    final EditText passwordField = new EditText(this);
    passwordField.setSingleLine();
    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    layout.addView(passwordField);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Basic Authority");
    builder.setMessage("Enter your user name and password.");
    builder.setView(layout);
    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        handler.proceed(username, password);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        shutItDown();
      }
    });

    AlertDialog dialog = builder.create();
    // Touching outside cannot dismiss the dialog, so the user must continue, cancel or press back.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = true;
        // when the back button is clicked close both the the dialog and the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          finish();
          dialog.dismiss();
        // the enter key in the password field submits the credentials
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && passwordField.hasFocus()) {
          // Acting only on key-up keeps one Enter press from submitting twice, since both the down
          // and up events reach this listener; the down event is still consumed.
          if (event.getAction() == KeyEvent.ACTION_UP) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            handler.proceed(username, password);
            dialog.dismiss();
          }
        } else {
          result = false;
        }
        return result;
      }
    });
    dialog.show();
  }

  private MenuItem cMenuMarket;
  private MenuItem cMenuSettings;
  private MenuItem cMenuVersion;


  private WebView cWebView;
  private View cStatusView;
  private RotateAnimation cAnimation;

  /**
   * Opens the class that LogonActivity.getLogonV2Class returns and closes this screen through the
   * activity utilities.
   */
  private void relaunchIntent() {
    Intent newIntent = new Intent(getBaseContext(), LogonActivity.getLogonV2Class());
    startActivity(newIntent);
    getUtil().handleClose();
  }

  private void showStatusView(final boolean show) {

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        cWebView.setVisibility(View.GONE);
        cStatusView.setVisibility(View.VISIBLE);
        if (show) {
          // The spin starts two seconds after being shown, so brief work shows only the still
          // image.
          cAnimation.setStartOffset(2000);
          cStatusView.startAnimation(cAnimation);
        }
      }
    };
    // Posting runs the swap on the UI thread, which matters because showStatusView(true) is called
    // from the JavaScript bridge thread.
    cWebView.post(runnable);
    System.out.println("Show Status: " + show);
  }

  private void showWebView() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        cWebView.setVisibility(View.VISIBLE);
        cStatusView.setVisibility(View.GONE);
      }
    };
    cWebView.post(runnable);
  }

  public class HtmlBridge {
    @JavascriptInterface
    public void processHTML(String html) {

      // Only the call that follows the result page gets through, and the flag is cleared at once
      // so any repeat call is ignored.
      if (!fResultPending) {
        return;
      }
      fResultPending = false;

      if (html != null) {
        // the result is the JSON object embedded in the page content
        int indexOfResultBegin = html.indexOf("{");
        int indexOfResultEnd = html.lastIndexOf("}");
        if (indexOfResultBegin > -1 && indexOfResultBegin < indexOfResultEnd) {
          try {
            String result = html.substring(indexOfResultBegin, indexOfResultEnd+1);
            JSONObject noValue = new JSONObject(result);
            String protocolName = AbstractJsonService.getProtocolName();
            SystemContext systemContext = new SystemContext(fHostPath, protocolName);
            ServiceResult serviceResult = new ServiceResult(systemContext, noValue);

            // The login settings reuse the host path found by initHostPath and the tenant from the
            // intent.
            LoginSettings settings = new LoginSettings(fHostPath, fTenantId, null, null, "");
            getCvApplication().setSettings(settings);
            showStatusView(true);
            getLogonViewController().logonWith(serviceResult);
            // Only reached when logonWith returns without throwing; any exception from parsing or
            // logon shows an error alert and leaves the flag unchanged.
            fProgressedPassedSignon = true;
          } catch(Exception e) {
            AlertHelper.showError(e);
          }
        } else {
          // A page without a JSON object is reported only on debug servers. Otherwise it is
          // dropped, and since fResultPending is already cleared, nothing more happens until the
          // next result page.
          if (PreferencesStore.getInstance(LogonActivityWeb.this).isDebugServer()) {
            AlertHelper.showAlert("Expected JSON result not found", html);
          }
        }
      }

      // the page holds the logon result, so only its size is logged
      Log.d("ELDATO", "processHTML received " + (html == null ? 0 : html.length()) + " characters");
    }

    @JavascriptInterface
    public void cvChildCount(Object count) {
      System.out.println("ChildCount: ");
    }
  }

  /**
   * Closes the view through the utilities first, then ends the whole process.
   */
  private void shutItDown() {
    getUtil().handleClose();
    System.exit(0);
  }
}
