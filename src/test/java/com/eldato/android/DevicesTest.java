package com.eldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldato.android.activity.BarcodeScanActivity;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.NotificationRouterActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Push messages and the device token, delivered as the messaging service delivers them. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        // No notifications counted yet on this device, and (a fresh process) no screen open yet.
        CvFirebaseMessagingService.setBadgeCount(0, RuntimeEnvironment.getApplication());
        for (String count : new String[] {"startedCount", "resumedCount", "createdCount"}) {
            java.lang.reflect.Field field = ActivityTracker.class.getDeclaredField(count);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        java.lang.reflect.Field expired = AndroidApplicationProvider.class.getDeclaredField("sessionExpired");
        expired.setAccessible(true);
        expired.setBoolean(null, false);
    }

    private static void deliver(String title, String text, String badge) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        message.putExtra("from", "eldato-server");
        message.putExtra("title", title);
        message.putExtra("text", text);
        message.putExtra("badge", badge);
        Robolectric.buildService(CvFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** The bell on the page's action bar. */
    private static MenuItem bell(android.app.Activity page) {
        MenuItem item = findItem(page.getWindow().getDecorView(), "Notifications");
        if (item == null) {
            throw new AssertionError("no bell on " + page.getClass().getSimpleName());
        }
        return item;
    }

    private static MenuItem findItem(View view, String title) {
        if (view instanceof ActionMenuItemView && title.equals(String.valueOf(((ActionMenuItemView) view).getItemData().getTitle()))) {
            return ((ActionMenuItemView) view).getItemData();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItem found = findItem(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pushMessageNotifiesAndFillsTheBell() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        assertEquals(R.drawable.bell_48, shadowOf(bell(home).getIcon()).getCreatedFromResId());

        deliver("Order shipped", "Order 1001 is on its way.", "2");

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // The count went from none to some while the home screen shows: the main screen is
        // started; it has no page of its own and gives way to the home screen, which resumes
        // with the filled bell.
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(WorkbenchActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WorkbenchActivity.class, again).create().get().isFinishing());
        Instrumentation homeScreen = InstrumentationRegistry.getInstrumentation();
        homeScreen.callActivityOnPause(home);
        homeScreen.callActivityOnResume(home);
        assertEquals(R.drawable.bell_filled_48, shadowOf(bell(home).getIcon()).getCreatedFromResId());

        // Tapping the notification goes through the router to the open home screen, which then
        // shows the notifications page.
        notification.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationRouterActivity.class.getName(), tapped.getComponent().getClassName());
        homeScreen.callActivityOnPause(home);
        assertTrue(Robolectric.buildActivity(NotificationRouterActivity.class, tapped).setup().get().isFinishing());
        homeScreen.callActivityOnResume(home);
        TabbedFormActivity messages = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(home, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        assertNotNull(TestDevice.findText(messages.getWindow().getDecorView(), "Messages"));
        assertEquals(R.drawable.bell_filled_48, shadowOf(bell(messages).getIcon()).getCreatedFromResId());
    }

    @Test
    public void newDeviceTokenReachesTheServer() throws Exception {
        TestDevice.logon("alice", "secret");
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        assertTrue(TestDevice.server().getListProperty("alice", "com.eldato.session.property.DeviceProperties").toString()
                .contains("DeviceID:" + oldToken));

        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(CvFirebaseInstanceIDService.class, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);

        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(oldToken, newToken);
        for (int i = 0; i < 100 && !TestDevice.server().getListProperty("alice", "com.eldato.session.property.DeviceProperties")
                .toString().contains("DeviceID:" + newToken); i++) {
            Thread.sleep(50);
        }
        JSONArray sent = TestDevice.server().getListProperty("alice", "com.eldato.session.property.DeviceProperties");
        assertTrue(sent.toString(), sent.toString().contains("DeviceID:" + newToken));
    }

    @Test
    public void onlyACountToOrFromZeroRebuildsTheHomeScreen() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        deliver(null, null, "2");
        assertNotNull(shadowOf(home).getNextStartedActivity());
        deliver(null, "Two more", "4");
        assertNull(shadowOf(home).getNextStartedActivity());
        deliver(null, null, "0");
        assertNotNull(shadowOf(home).getNextStartedActivity());
        Instrumentation homeScreen = InstrumentationRegistry.getInstrumentation();
        homeScreen.callActivityOnPause(home);
        homeScreen.callActivityOnResume(home);
        assertEquals(R.drawable.bell_48, shadowOf(bell(home).getIcon()).getCreatedFromResId());
        // Only the message with a text was shown, under the app's name.
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Eldato", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapWithTheAppClosedGoesToLogon() throws Exception {
        deliver("Order shipped", "Order 1001 is on its way.", "1");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotificationRouterActivity router = Robolectric.buildActivity(NotificationRouterActivity.class, tapped).setup().get();
        assertEquals(LogonActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
        assertTrue(router.isFinishing());
    }

    @Test
    public void scannedBarcodeGoesIntoTheRecord() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        BarcodeScanActivity scan = TestDevice.openTile(home, "Scan article", BarcodeScanActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());

        // The scanner answers as the library does.
        shadowOf(scan).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "4006381333931").putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"));
        for (int i = 0; i < 40 && !"4006381333931".equals(TestDevice.server().getRecord("articles", "A1").optString("sku")); i++) {
            TestDevice.settle();
        }
        assertEquals("4006381333931", TestDevice.server().getRecord("articles", "A1").optString("sku"));
        assertEquals("Hex bolts M8", TestDevice.server().getRecord("articles", "A1").optString("name"));
        TestDevice.settle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void cancelledScanLeavesTheRecordAlone() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        String before = TestDevice.server().getRecord("articles", "A1").toString();
        BarcodeScanActivity scan = TestDevice.openTile(home, "Scan article", BarcodeScanActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(scan).getNextStartedActivityForResult();
        shadowOf(scan).receiveResult(capture.intent, Activity.RESULT_CANCELED, new Intent());
        TestDevice.settle();
        assertTrue(scan.isFinishing());
        assertEquals(before, TestDevice.server().getRecord("articles", "A1").toString());
    }
}
