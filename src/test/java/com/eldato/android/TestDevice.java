package com.eldato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldato.android.activity.LauncherActivity;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.eldato.stub.AppServer;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the stand-in server, a device set up to reach it, and waiting for the app. */
public final class TestDevice {

    private static AppServer server;
    private static int port;

    /** The stand-in server the device talks to (to read back what the app sent it). */
    public static AppServer server() {
        return server;
    }

    /** Starts the server once per test run and points the logon settings at it. */
    public static void prepare() throws Exception {
        if (server == null) {
            server = new AppServer();
            port = server.start(0);
        }
        // Each test is a fresh start of the app process.
        if (AndroidApplicationProvider.getInstance() != null) {
            AndroidApplicationProvider.getInstance().shutdown();
        }
        Context context = RuntimeEnvironment.getApplication();
        // ... with no preference store or managed configuration kept from the last process.
        java.lang.reflect.Field store = PreferencesStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // ... nor the last process's time of its last server command (commands closer than 1.5 s are dropped).
        java.lang.reflect.Field lastCommand = com.eldato.android.util.UiUtil.class.getDeclaredField("fLast");
        lastCommand.setAccessible(true);
        lastCommand.setLong(null, 0L);
        java.lang.reflect.Field managed = ManagedConfig.class.getDeclaredField("restrictions");
        managed.setAccessible(true);
        managed.set(null, null);
        // A device without managed configuration answers an empty bundle.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("hostPathPref", "http://127.0.0.1:" + port).putString("tenantIdPref", "demo").commit();
    }

    /**
     * Runs the main looper until the activity has started one of the given class that carries a
     * controller context (the page's dialog), or fails.
     */
    public static Intent waitForStart(Activity from, Class<?> wanted) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())
                        && next.hasExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT")) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    /** Runs the main looper until an alert (no progress dialog) with this title shows, and returns it. */
    public static AlertDialog waitForAlert(String title) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    return (AlertDialog) dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert " + title);
    }

    /** Starts the app from the launcher and returns its logon screen. */
    public static LogonActivity start() {
        return startController().get();
    }

    /** Starts the app from the launcher; the logon screen comes with its controller (to pause, resume it). */
    public static ActivityController<LogonActivity> startController() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(LogonActivity.class, next).setup();
    }

    /** Starts the app, logs on as the given user and returns the home screen. */
    public static WorkbenchActivity logon(String user, String password) throws InterruptedException {
        return logonController(user, password).get();
    }

    /** Logs on as logon() does; the home screen comes with its controller (to pause, resume it). */
    public static ActivityController<WorkbenchActivity> logonController(String user, String password) throws InterruptedException {
        LogonActivity logon = start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText(user);
        ((EditText) logon.findViewById(R.id.cPassword)).setText(password);
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        Intent home = waitForStart(logon, WorkbenchActivity.class);
        ActivityController<WorkbenchActivity> workbench = Robolectric.buildActivity(WorkbenchActivity.class, home).setup();
        settle();
        return workbench;
    }

    /** Taps the home screen tile with the given label and returns the page it starts. */
    public static <T extends Activity> T openTile(WorkbenchActivity home, String label, Class<T> page) throws InterruptedException {
        View tile = findText(home.getWindow().getDecorView(), label);
        if (tile == null) {
            throw new AssertionError("no tile " + label);
        }
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        T opened = Robolectric.buildActivity(page, waitForStart(home, page)).setup().get();
        settle();
        return opened;
    }

    /** The app ignores a server action tapped within 1.5 s of the last (UiUtil.isAllowed): waits that out. */
    public static void nextTap() throws InterruptedException {
        Thread.sleep(1600);
    }

    /** Waits for the screen to start a page of this class (a tile, a row or a menu action) and returns it, created. */
    public static <T extends Activity> T follow(Activity from, Class<T> page) throws InterruptedException {
        T opened = Robolectric.buildActivity(page, waitForStart(from, page)).setup().get();
        settle();
        return opened;
    }

    /** Taps the screen's action bar (or overflow) item with this title. */
    public static void clickMenu(Activity screen, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first view whose text starts with this, or null. */
    public static View findTextStarting(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findTextStarting(((ViewGroup) view).getChildAt(i), start);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of this class in the tree, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view showing exactly this text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger's tap at (x, y) of the view: down, then up 50 ms later, with the main looper's clock
     * run on far enough for the view's delayed click handling.
     */
    public static void tap(View view, int x, int y) throws InterruptedException {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle();
    }

    /** Runs the main looper for a while, so that background calls can answer. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private TestDevice() {
    }
}
