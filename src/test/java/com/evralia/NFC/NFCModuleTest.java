/*
 * Drives NFCModule's three bridge methods against Robolectric's package manager, NfcAdapter and
 * application shadows. Each test reads the RecordingPromise once the call returns. The NFC system
 * feature decides whether any adapter exists, and the activity check decides whether the settings
 * screen can start.
 */
package com.evralia.NFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.evralia.RecordingPromise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NFCModuleTest {

    private Application application;
    private NFCModule nfc;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // No NFC feature is set here, so tests that want an adapter must set it before calling the
        // module.
        nfc = RecordingPromise.module(new NFCPackage(), new ReactApplicationContext(application), "NFC");
    }

    private RecordingPromise isNfcEnabled() {
        RecordingPromise promise = new RecordingPromise();
        nfc.isNfcEnabled(promise);
        return promise;
    }

    @Test
    public void enabledStateFollowsTheAdapter() {
        // The feature has to be set before getDefaultAdapter, or Robolectric returns null.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(application);

        // The same module instance reports both states, so the value is read from the adapter on
        // each call.
        shadowOf(adapter).setEnabled(true);
        assertEquals(true, isNfcEnabled().value);
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, isNfcEnabled().value);

        RecordingPromise available = new RecordingPromise();
        nfc.isNfcHardwareAvailable(available);
        assertEquals(true, available.value);
    }

    @Test
    public void withoutAdapterEnabledRejectsAndHardwareIsUnavailable() {
        // Without the feature there is no adapter: isNfcEnabled rejects, while
        // isNfcHardwareAvailable resolves false.
        assertEquals("NFC_ENABLED_NO_ADAPTER", isNfcEnabled().code);

        RecordingPromise available = new RecordingPromise();
        nfc.isNfcHardwareAvailable(available);
        assertEquals(false, available.value);
    }

    @Test
    public void showNfcSettingsStartsTheSettingsScreen() {
        RecordingPromise promise = new RecordingPromise();
        nfc.showNfcSettings(promise);

        assertEquals(true, promise.value);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_NFC_SETTINGS, started.getAction());
        // The flag is needed because the screen starts from the application context rather than an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showNfcSettingsRejectsWithoutSettingsScreen() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. The module maps that to this code instead of resolving true.
        shadowOf(application).checkActivities(true);
        RecordingPromise promise = new RecordingPromise();
        nfc.showNfcSettings(promise);
        assertEquals("NFC_SETTINGS_ACTIVITY_NOT_FOUND", promise.code);
    }
}
