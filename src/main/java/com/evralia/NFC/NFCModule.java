/*
 * Exposes a React Native module named "NFC" that lets JavaScript check whether the device has NFC
 * hardware and whether NFC is turned on, and open the system NFC settings screen. Each method
 * looks up what it needs through the stored application context and turns any exception into a
 * promise rejection with its own error code.
 */
package com.evralia.NFC;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NFCModule extends ReactContextBaseJavaModule {

   // Stores a reference to the React application context
   private static ReactApplicationContext reactApplicationContext;

   NFCModule(ReactApplicationContext context) {
     super(context);
     reactApplicationContext = context;
   }

   @Override
   public String getName() {
     return "NFC";
   }

   @ReactMethod
   public void isNfcEnabled(Promise promise) {
     try {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(reactApplicationContext);
      if (nfcAdapter != null) {
        // Resolves false when NFC exists but is switched off; a device with no adapter is rejected
        // instead of resolving false.
        promise.resolve(nfcAdapter.isEnabled());
      } else {
        promise.reject("NFC_ENABLED_NO_ADAPTER", "NFC Adapter is unavailable");
      }
     } catch (Exception e) {
       promise.reject("NFC_ENABLED_UNKNOWN_ERROR", "Failed to check NFC status for an unknown reason", e);
     }
   }

   @ReactMethod
   public void isNfcHardwareAvailable(Promise promise) {
     try {
       // First checks the declared system feature and falls back to asking for an adapter, so it
       // resolves false only when both checks find nothing.
       if (reactApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
         promise.resolve(true);
       } else if (NfcAdapter.getDefaultAdapter(reactApplicationContext) != null) {
         promise.resolve(true);
       } else {
         promise.resolve(false);
       }
     } catch (Exception e) {
       promise.reject("NFC_AVAILABLE_UNKNOWN_ERROR", "Failed to check NFC hardware availability for an unknown reason", e);
     }
   }

   @ReactMethod
   public void showNfcSettings(Promise promise) {
     try {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        reactApplicationContext.startActivity(intent);
        // Resolves as soon as the settings screen is launched, not when the user returns, so
        // JavaScript must re-check isNfcEnabled afterwards.
        promise.resolve(true);
      } catch (ActivityNotFoundException e) {
        // This catch must come before the general Exception catch, because Java rejects a more
        // specific catch placed after a broader one.
        promise.reject("NFC_SETTINGS_ACTIVITY_NOT_FOUND", "Couldn't find an activity to handle the ACTION_NFC_SETTINGS intent", e);
      } catch (Exception e) {
        promise.reject("NFC_SETTINGS_UNKNOWN_ERROR", "Couldn't show the NFC settings for an unknown reason", e);
      }
   }
}
