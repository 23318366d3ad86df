package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.core.ClientApplication;
import com.eldato.android.PreferencesStore;
import com.eldato.android.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Web logon: tenant "lear" is one the logon screen sends to LogonActivityWeb. Its identity
 * provider is an outside host and Robolectric's WebView loads no pages, so the test plays the
 * browser: it signs on at the stand-in server's SAMLResponse page, tells the screen's own
 * WebViewClient the page has finished at the address the provider redirects to, and runs the
 * script the screen then loads (its HTMLOUT bridge gets the page's HTML).
 */
@RunWith(RobolectricTestRunner.class)
public class WebLogonTest {

    private String eldatoHost;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("tenantIdPref", "lear").commit();
        // A fresh process has not yet passed the web sign-on.
        java.lang.reflect.Field passed = LogonActivityWeb.class.getDeclaredField("fProgressedPassedSignon");
        passed.setAccessible(true);
        passed.setBoolean(null, false);
        // The app server's eldato.net host is the stand-in here: plain HTTP to it goes through it as a proxy.
        String port = TestDevice.server().getBaseUrl().replaceFirst(".*:", "");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        eldatoHost = "http://na1.eldato.net:" + port;
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void webLogonHandsItsSessionToTheAppAndTheHomeScreenOpens() throws Exception {
        LogonActivityWeb web = startWebLogon();
        signOn(web, "alice", "secret");

        WorkbenchActivity home = TestDevice.follow(web, WorkbenchActivity.class);
        assertNotNull(TestDevice.findText(home.getWindow().getDecorView(), "Customers"));
        assertEquals(eldatoHost, ClientApplication.getInstance().getCurrentWorkbench().getSystemContext().getHostUrl());
        assertEquals("lear", ClientApplication.getInstance().getTenantId());
    }

    @Test
    public void aSessionTheServerRefusesShowsItsMessageAndNoHomeScreen() throws Exception {
        LogonActivityWeb web = startWebLogon();
        signOn(web, "alice", "wrong");

        assertEquals("Invalid user ID or password.",
                shadowOf(TestDevice.waitForAlert("Logon Error")).getMessage().toString());
        assertNull(ClientApplication.getInstance().getCurrentWorkbench());
        for (Intent next; (next = shadowOf(web).getNextStartedActivity()) != null;) {
            assertFalse(next.getComponent().getClassName().equals(WorkbenchActivity.class.getName()));
        }
    }

    @Test
    public void aTenantChangedInSettingsReturnsToTheLogonScreen() throws Exception {
        ActivityController<LogonActivityWeb> screen = Robolectric.buildActivity(LogonActivityWeb.class, startedWebLogon()).setup();
        screen.pause();
        PreferencesStore.getInstance(screen.get()).setTenantId(0, "demo");
        screen.resume();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aPageAskingForBasicAuthGetsTheNameAndPasswordTypedIntoThePrompt() throws Exception {
        LogonActivityWeb web = startWebLogon();
        WebView page = TestDevice.findView(web.getWindow().getDecorView(), WebView.class);
        final String[] given = new String[2];
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        }, "dfw.examplesoft.example", "SSO");
        AlertDialog prompt = TestDevice.waitForAlert("Basic Authority");
        List<EditText> fields = new ArrayList<EditText>();
        ViewGroup form = (ViewGroup) TestDevice.findText(prompt.getWindow().getDecorView(), "User Name").getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) {
                fields.add((EditText) form.getChildAt(i));
            }
        }
        fields.get(0).setText("alice");
        fields.get(1).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", given[0]);
        assertEquals("secret", given[1]);
    }

    /** Starts the app from the launcher: the logon screen hands tenant lear to the web logon. */
    private Intent startedWebLogon() {
        LogonActivity logon = TestDevice.start();
        Intent next = shadowOf(logon).getNextStartedActivity();
        assertEquals(LogonActivityWeb.class.getName(), next.getComponent().getClassName());
        assertTrue(logon.isFinishing());
        return next;
    }

    private LogonActivityWeb startWebLogon() {
        LogonActivityWeb web = Robolectric.buildActivity(LogonActivityWeb.class, startedWebLogon()).setup().get();
        WebView page = TestDevice.findView(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://dfw.examplesoft.example/vs404/SAMLResponse/contoso", shadowOf(page).getLastLoadedUrl());
        return web;
    }

    /**
     * What the browser does: the sign-on form is sent to the server's SAMLResponse page, the
     * screen's WebViewClient hears the page has finished, and the script it loads hands the
     * page's HTML to the HTMLOUT bridge.
     */
    private void signOn(LogonActivityWeb web, String user, String password) throws Exception {
        WebView page = TestDevice.findView(web.getWindow().getDecorView(), WebView.class);
        ShadowWebView browser = shadowOf(page);
        String html = post(TestDevice.server().getBaseUrl() + "/SAMLResponse/lear", "userId=" + user + "&password=" + password);
        browser.getWebViewClient().onPageFinished(page, eldatoHost + "/SAMLResponse/lear");
        assertTrue(browser.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        String inner = html.substring(html.indexOf("<html>") + 6, html.lastIndexOf("</html>"));
        ((LogonActivityWeb.HtmlBridge) browser.getJavascriptInterface("HTMLOUT")).processHTML("<head>" + inner + "</head>");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
