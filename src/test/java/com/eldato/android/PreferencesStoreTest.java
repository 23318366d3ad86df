/*
 * Checks PreferencesStore against the device's default shared preferences, reading and backdating
 * its raw keys directly. The tests cover how saved passwords are stored, how they expire and how
 * they are tied to a tenant and user, and how the tenant profile selection is chosen. Each test
 * starts from TestDevice.prepare, which clears the store's singleton so that getInstance builds a
 * fresh store. Profile 1 is then given the tenant "demo".
 */
package com.eldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the logon screen's saved password and tenant profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {

    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    private PreferencesStore store;
    private SharedPreferences prefs;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        store = PreferencesStore.getInstance(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        store.setTenantId(1, "demo");
    }

    @Test
    public void aSavedPasswordIsKeptSealedAndExpiresAfterThirtyDays() {
        store.savePassword(1, "alice", "secret");
        // The value stored under password_1Pref must not contain the plaintext.
        assertFalse(prefs.getString("password_1Pref", "").contains("secret"));
        // A save date 29 days back is still inside the 30-day window.
        savedDaysAgo(29);
        assertEquals("secret", store.getPassword(1));
        savedDaysAgo(31);
        // At 31 days the password is no longer returned and the save date is reset to 0. The
        // repeated read checks that the expired state stays.
        assertEquals("", store.getPassword(1));
        assertEquals(0L, prefs.getLong("passwordSaveDate_1Pref", -1));
        assertEquals("", store.getPassword(1));
    }

    @Test
    public void savingTheSameCredentialsAgainDoesNotPutOffTheExpiry() {
        store.savePassword(1, "alice", "secret");
        // The save date is backdated to 20 days. Saving the same credentials again must keep this
        // exact timestamp, while a changed password writes a new one.
        long saved = savedDaysAgo(20);
        store.savePassword(1, "alice", "secret");
        assertEquals(saved, prefs.getLong("passwordSaveDate_1Pref", -1));
        store.savePassword(1, "alice", "changed");
        assertNotEquals(saved, prefs.getLong("passwordSaveDate_1Pref", -1));
    }

    @Test
    public void aSavedPasswordBelongsToItsTenantAndUser() {
        store.savePassword(1, "alice", "secret");
        // Another tenant hides the password without deleting it: switching back to demo returns
        // it.
        store.setTenantId(1, "acme");
        assertEquals("", store.getPassword(1));
        store.setTenantId(1, "demo");
        assertEquals("secret", store.getPassword(1));
        // Changing the stored user id directly also hides the password.
        prefs.edit().putString("userId_1Pref", "bob").commit();
        assertEquals("", store.getPassword(1));
    }

    @Test
    public void disallowingSavedPasswordsClearsTheSingleTenantPassword() {
        // Profile 0 is used here. Once saving is disallowed, its password reads empty.
        store.setTenantId(0, "demo");
        store.savePassword(0, "alice", "secret");
        store.setSavePasswordAllowed(false);
        assertEquals("", store.getPassword(0));
    }

    @Test
    public void theFirstProfileWithATenantIsSelectedUntilOneIsChosen() {
        // With profile 1's tenant cleared, the selection is expected to be 1. Setting tenants on 3
        // and then 2 moves it to the lowest-numbered profile with a tenant, until an explicit
        // choice overrides it.
        store.setTenantId(1, "");
        assertEquals(1, store.getTenantProfileSelection());
        store.setTenantId(3, "demo");
        assertEquals(3, store.getTenantProfileSelection());
        store.setTenantId(2, "acme");
        assertEquals(2, store.getTenantProfileSelection());
        store.setTenantProfileSelection(4);
        assertEquals(4, store.getTenantProfileSelection());
    }

    private long savedDaysAgo(int days) {
        // days * DAY is computed as a long, so it cannot overflow int. The value is returned so
        // callers can compare it with the date the store keeps later.
        long when = System.currentTimeMillis() - days * DAY;
        prefs.edit().putLong("passwordSaveDate_1Pref", when).commit();
        return when;
    }
}
