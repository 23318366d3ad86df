/*
 * Exercises the logon screen end to end: starting from the launcher, logging on against the test
 * server, error alerts, the saved-password and show-password boxes, and the settings screens
 * reached from the options menu. Settings tests pause the logon controller, build the settings
 * activity from the intent the menu started, change preferences there and resume the logon screen,
 * mimicking a round trip to settings. Two tests start a second AppServer and stop it in a finally
 * block. The submit and assertNoHomeStarted helpers fill and press the form and drain the queue of
 * started activities.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.core.ClientApplication;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;
import com.eldato.stub.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** Start and log on, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void launcherOpensTheLogonScreen() {
        // The user-ID field being present is taken as proof that the launcher reached the logon
        // screen.
        assertNotNull(TestDevice.start().findViewById(R.id.cUserId));
    }

    @Test
    public void logonOpensTheHomeScreen() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        // The home screen is recognised by a "Customers" text somewhere in its view tree.
        assertNotNull(TestDevice.findText(home.getWindow().getDecorView(), "Customers"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnTheLogonScreen() throws Exception {
        LogonActivity logon = TestDevice.start();
        submit(logon, "alice", "wrong");
        AlertDialog alert = TestDevice.waitForAlert("Logon Error");
        // The alert carries the server's own message text, not one made up by the app.
        assertEquals("Invalid user ID or password.", shadowOf(alert).getMessage().toString());
        // The owner check ties the alert to the logon screen, which must still be open after OK is
        // pressed.
        assertSame(logon, alert.getOwnerActivity());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        assertFalse(logon.isFinishing());
        assertNoHomeStarted(logon);
    }

    @Test
    public void emptyUserIdShowsTheAppsOwnMessage() throws Exception {
        LogonActivity logon = TestDevice.start();
        submit(logon, "", "secret");
        AlertDialog alert = TestDevice.waitForAlert("Logon Error");
        // A blank user ID gets a message from the app itself rather than from the server, and
        // still no session starts.
        assertEquals("The User ID may not be blank.", shadowOf(alert).getMessage().toString());
        assertNoHomeStarted(logon);
    }

    @Test
    public void savedPasswordIsOfferedAgainAndShowPasswordNeverRevealsIt() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((CheckBox) logon.findViewById(R.id.cSavePasswordCheckbox)).performClick();
        submit(logon, "alice", "secret");
        // Waiting until home starts ensures the logon completed, so the credentials were saved.
        TestDevice.waitForStart(logon, WorkbenchActivity.class);

        LogonActivity again = TestDevice.start();
        EditText password = (EditText) again.findViewById(R.id.cPassword);
        assertEquals("alice", ((EditText) again.findViewById(R.id.cUserId)).getText().toString());
        // The second screen comes up with the user, the password and the tick filled from the
        // saved values, and the password is masked.
        assertEquals("secret", password.getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cSavePasswordCheckbox)).isChecked());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        CheckBox show = (CheckBox) again.findViewById(R.id.cShowPasswordCheckbox);
        // Turning show-password on clears the saved password instead of revealing it. Only text
        // typed afterwards is shown plain, with no transformation method.
        show.performClick();
        assertEquals("", password.getText().toString());
        password.setText("typed");
        assertNull(password.getTransformationMethod());
        // Turning it off again keeps the typed text and masks it once more.
        show.performClick();
        assertEquals("typed", password.getText().toString());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void settingsItemOpensLogonSettingsAndTheNextLogonUsesTheChangedHostPath() throws Exception {
        AppServer other = new AppServer();
        // start returns the port the second server listens on, and the host URL set below is built
        // from it.
        int port = other.start(0);
        try {
            ActivityController<LogonActivity> screen = TestDevice.startController();
            LogonActivity logon = screen.get();
            // performIdentifierAction returns true only if the settings menu item was handled.
            assertTrue(shadowOf(logon).getOptionsMenu().performIdentifierAction(R.id.cMenuSettings, 0));
            Intent opened = shadowOf(logon).getNextStartedActivity();
            assertEquals(LogonPreferencesActivity.class.getName(), opened.getComponent().getClassName());
            // The pause here and the resume after the settings finish mimic leaving the logon
            // screen for settings and returning to it.
            screen.pause();
            LogonPreferencesActivity settings = Robolectric.buildActivity(LogonPreferencesActivity.class, opened).setup().get();
            // Each of these keys must exist on the logon settings screen; the key is the failure
            // message.
            for (String key : new String[] {"hostPathDebugPref", "debugServerPref", "formFactor", "diagnosticsPref"}) {
                assertNotNull(key, settings.findPreference(key));
            }
            // An unassigned tenant profile is summarised by its number followed by NOT ASSIGNED.
            assertEquals("Profile 2: NOT ASSIGNED", settings.findPreference("tenantId_2Pref").getSummary().toString());
            ((EditTextPreference) settings.findPreference("hostPathPref")).setText("http://127.0.0.1:" + port);
            settings.finish();
            screen.resume();

            // The next logon goes to the second server, and the app's host URL then matches it.
            submit(logon, "alice", "secret");
            TestDevice.waitForStart(logon, WorkbenchActivity.class);
            assertEquals("http://127.0.0.1:" + port, ClientApplication.getInstance().getHostUrl());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second server running.
            other.stop();
        }
    }

    @Test
    public void layoutSettingsOpenOnTheirOwnIntent() {
        LayoutPreferencesActivity layout = Robolectric.buildActivity(LayoutPreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LayoutPreferencesActivity.class)).setup().get();
        // Portrait's one-column option starts enabled and landscape's starts disabled. Setting
        // landscape regions per row to "1" enables the landscape option.
        CheckBoxPreference portrait = (CheckBoxPreference) layout.findPreference("list_preference_portrait_one_column_per_row");
        CheckBoxPreference landscape = (CheckBoxPreference) layout.findPreference("list_preference_landscape_one_column_per_row");
        assertTrue(portrait.isEnabled());
        assertFalse(landscape.isEnabled());
        ((ListPreference) layout.findPreference("list_preference_landscape_regions_per_row")).setValue("1");
        assertTrue(landscape.isEnabled());
    }

    @Test
    public void aTenantChangedInSettingsRestartsTheLogonScreenAndIsSentWithTheNextLogon() throws Exception {
        ActivityController<LogonActivity> screen = TestDevice.startController();
        LogonActivity logon = screen.get();
        shadowOf(logon).getOptionsMenu().performIdentifierAction(R.id.cMenuSettings, 0);
        screen.pause();
        LogonPreferencesActivity settings = Robolectric.buildActivity(LogonPreferencesActivity.class,
                shadowOf(logon).getNextStartedActivity()).setup().get();
        ((EditTextPreference) settings.findPreference("tenantIdPref")).setText("acme");
        settings.finish();
        screen.resume();
        // After a tenant change, resuming makes the logon screen start a fresh LogonActivity and
        // finish itself.
        Intent restarted = shadowOf(logon).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue(logon.isFinishing());

        // Built from that restart intent, the new screen sends tenant acme, which the server
        // rejects with its own message.
        LogonActivity next = Robolectric.buildActivity(LogonActivity.class, restarted).setup().get();
        submit(next, "alice", "secret");
        assertEquals("Unknown tenant acme", shadowOf(TestDevice.waitForAlert("Logon Error")).getMessage().toString());
    }

    @Test
    public void theDebugHostIsUsedWhileTheDebugServerIsOn() throws Exception {
        AppServer other = new AppServer();
        int port = other.start(0);
        try {
            // commit writes synchronously, so both values are in place before the logon screen
            // starts and reads them.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("debugServerPref", true).putString("hostPathDebugPref", "http://127.0.0.1:" + port).commit();
            LogonActivity logon = TestDevice.start();
            submit(logon, "alice", "secret");
            TestDevice.waitForStart(logon, WorkbenchActivity.class);
            // With debugServerPref on, the session uses the debug host path, not the normal one.
            assertEquals("http://127.0.0.1:" + port, ClientApplication.getInstance().getHostUrl());
        } finally {
            other.stop();
        }
    }

    @Test
    public void tenantProfilesAreOfferedAndTheSelectedOneLogsOn() throws Exception {
        PreferencesStore prefs = PreferencesStore.getInstance(RuntimeEnvironment.getApplication());
        // Multi-tenant mode with profiles 2 and 3 assigned and profile 3 selected.
        prefs.setMultiTenant(true);
        prefs.setTenantId(2, "acme");
        prefs.setTenantId(3, "demo");
        prefs.setTenantProfileSelection(3);
        LogonActivity logon = TestDevice.start();
        Spinner tenants = (Spinner) logon.findViewById(R.id.cTenantSpinner);
        // With two profiles assigned the spinner holds two entries. Each is labelled with the
        // profile number, a dash and the tenant id, and the stored selection is preselected.
        assertEquals(2, tenants.getCount());
        assertEquals("3-demo", tenants.getSelectedItem());
        submit(logon, "alice", "secret");
        TestDevice.waitForStart(logon, WorkbenchActivity.class);
        // The tenant of the selected profile is the one the session carries.
        assertEquals("demo", ClientApplication.getInstance().getTenantId());
    }

    @Test
    public void aManagedTenantHidesTheTenantProfilesInSettings() {
        Bundle managed = new Bundle();
        managed.putString("tenantID", "demo");
        // The managed tenant is supplied through the restrictions service before the logon screen
        // starts.
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);
        LogonActivity logon = TestDevice.start();
        shadowOf(logon).getOptionsMenu().performIdentifierAction(R.id.cMenuSettings, 0);
        LogonPreferencesActivity settings = Robolectric.buildActivity(LogonPreferencesActivity.class,
                shadowOf(logon).getNextStartedActivity()).setup().get();
        // With a managed tenant the profile preference is absent, while the host path preference
        // remains.
        assertNull(settings.findPreference("tenantId_1Pref"));
        assertNotNull(settings.findPreference("hostPathPref"));
    }

    /**
     * The xlarge qualifier gives a screen that the app reports as large while the form factor is
     * left automatic.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void theFormFactorChosenInSettingsIsWhatTheAppUses() {
        LogonActivity logon = TestDevice.start();
        AndroidApplicationProvider app = AndroidApplicationProvider.getInstance();
        assertTrue(app.isLargeScreen(logon));
        shadowOf(logon).getOptionsMenu().performIdentifierAction(R.id.cMenuSettings, 0);
        LogonPreferencesActivity settings = Robolectric.buildActivity(LogonPreferencesActivity.class,
                shadowOf(logon).getNextStartedActivity()).setup().get();
        assertTrue("automatic follows the screen", app.isLargeScreen(logon));
        ((ListPreference) settings.findPreference("formFactor")).setValue("1");
        // Choosing "1" for formFactor makes the app report a small screen, even on this large one.
        assertTrue(app.isSmallScreen(logon));
    }

    @Test
    public void changingTheUserIdDropsTheSavedPassword() throws Exception {
        // A password saved for this user fills the password field when the screen starts.
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).savePassword(0, "alice", "secret");
        LogonActivity logon = TestDevice.start();
        EditText password = (EditText) logon.findViewById(R.id.cPassword);
        assertEquals("secret", password.getText().toString());
        ((EditText) logon.findViewById(R.id.cUserId)).setText("bob");
        // Changing the user ID drops the saved password from the field.
        assertEquals("", password.getText().toString());
        password.setText("other");
        ((EditText) logon.findViewById(R.id.cUserId)).setText("carol");
        // A password typed by hand survives a later change of user ID.
        assertEquals("other", password.getText().toString());
    }

    @Test
    public void aPasswordTypedBeforeTheSettingsStaysWhenTheUserIdChanges() throws Exception {
        ActivityController<LogonActivity> screen = TestDevice.startController();
        LogonActivity logon = screen.get();
        EditText password = (EditText) logon.findViewById(R.id.cPassword);
        password.setText("typed");
        assertTrue(shadowOf(logon).getOptionsMenu().performIdentifierAction(R.id.cMenuSettings, 0));
        // Even after the round trip to settings, the typed password must survive the user-ID
        // change below.
        screen.pause().resume();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("carol");
        assertEquals("typed", password.getText().toString());
    }

    /**
     * Fills both fields and presses logon without waiting; callers then wait for the alert or the
     * next screen.
     */
    private static void submit(LogonActivity logon, String user, String password) {
        ((EditText) logon.findViewById(R.id.cUserId)).setText(user);
        ((EditText) logon.findViewById(R.id.cPassword)).setText(password);
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
    }

    private static void assertNoHomeStarted(LogonActivity logon) {
        // Drains every started intent. Only intents carrying the session extra fail, so other
        // screens started from logon are allowed.
        for (Intent next; (next = shadowOf(logon).getNextStartedActivity()) != null;) {
            assertFalse("home opened with a session", next.hasExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT"));
        }
    }
}
