/*
 * Builds a name-to-module map the way the host does, from each package's createNativeModules. It
 * then drives every bridge method by reflection with a RecordingPromise and prints how that
 * promise settled. The reader command runs twice, once with a card stored and once after
 * deleteCardDetails, so the two printed replies show the stored answer and the empty one.
 */
package com.evralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.evralia.DigitalCard.HCE.HCEService;
import com.evralia.DigitalCard.Storage.CardStoragePackage;
import com.evralia.NFC.NFCPackage;
import com.evralia.security.UUIDPackage;
import com.evralia.stubs.AndroidKeyStoreProvider;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host of the library on an NFC phone: a React Native app that registers the three
 * packages and calls each method from JavaScript, then a reader that sends a command to
 * HCEService. Run it with `mvn test -Dtest=HostExample`; it prints each result and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final byte[] SELECT_APDU =
            {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    /**
     * Keyed by getName(). A later package that gives the same name replaces the earlier module.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    /** Calls a module's @ReactMethod by name as JavaScript does, the Promise last, and prints the result. */
    private void call(String module, String method, Object... args) throws Exception {
        // When no method matches, nothing settles the promise and the line prints "pending".
        RecordingPromise promise = new RecordingPromise();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        // Every public @ReactMethod with this name is invoked with the same arguments. Their count
        // must match its parameters or invoke throws, and an unknown module name gives a
        // NullPointerException from the map.
        for (Method m : modules.get(module).getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                m.invoke(modules.get(module), withPromise);
            }
        }
        System.out.println(module + "." + method + ": " + promise);
    }

    private static void readerSendsCommand() {
        HCEService service = Robolectric.buildService(HCEService.class).create().get();
        // Prints the reply body and status bytes in hex.
        System.out.println("Reader gets: " + HCEService.bytesToHex(service.processCommandApdu(SELECT_APDU, null)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The provider must be in place before storeCardDetails needs the keystore.
        AndroidKeyStoreProvider.install();
        Application application = RuntimeEnvironment.getApplication();
        // Without the NFC feature Robolectric gives no NfcAdapter, and isNfcEnabled would reject
        // with NFC_ENABLED_NO_ADAPTER.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : new ReactPackage[] {new CardStoragePackage(), new NFCPackage(), new UUIDPackage()}) {
            for (NativeModule module : (List<NativeModule>) reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }

        // Nine arguments plus the appended promise, matching storeCardDetails as DigitalCardTest
        // calls it.
        call("CardStorage", "storeCardDetails", "M42", "1234", "2512", JavaOnlyArray.of("Ann", "Bob"),
                "token", "2025-01-01", "1.0", "active", "hbf");
        call("CardStorage", "getCardDetails");
        call("UUID", "generateUUIDV4");
        call("NFC", "isNfcEnabled");
        call("NFC", "isNfcHardwareAvailable");
        call("NFC", "showNfcSettings");
        readerSendsCommand();

        call("CardStorage", "deleteCardDetails");
        // After the delete, the reader gets the zeroed body with status 0x93 0x01.
        readerSendsCommand();
    }
}
