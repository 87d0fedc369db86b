/*
 * Exposes a React Native module named "CardStorage" that saves, reads and deletes one card record
 * kept as a JSON string in an encrypted shared-preferences file. storeCardDetails checks the
 * required strings, builds the JSON object and writes it under "digitalCard". getCardDetails hands
 * that string back unparsed, and deleteCardDetails empties the file. Each method reopens the
 * encrypted preferences and settles its promise once, with a separate error code for each kind of
 * failure. HCEService reads the same file and key and takes cardNumber, expiry and fund from this
 * JSON when it answers an NFC reader.
 */
package com.evralia.DigitalCard.Storage;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardStorageModule extends ReactContextBaseJavaModule {
    /**
     * Must match the file name used by HCEService.
     */
    public static final String SECRET_PREFS_FILE_NAME = "HBFSharedPrefs";
    /**
     * Preference key that holds the whole card as one JSON string; HCEService reads the same
     * literal key.
     */
    public static final String CARD_KEY = "digitalCard";
    /**
     * Field names inside the stored JSON; HCEService reads cardNumber, expiry and fund by these
     * exact names, so renaming any of them stops the NFC response from finding the card.
     */
    public static final String CARD_MEMBER_NUMBER_KEY = "memberNumber";
    public static final String CARD_CARD_NUMBER_KEY = "cardNumber";
    public static final String CARD_EXPIRY_KEY = "expiry";
    public static final String CARD_MEMBERS_KEY = "members";
    public static final String CARD_LAST_UPDATED_TOKEN_KEY = "lastUpdatedToken";
    public static final String CARD_LAST_UPDATED_DATE_KEY = "lastUpdatedDate";
    public static final String CARD_STATUS_KEY = "status";
    public static final String CARD_APP_VERSION_KEY = "appVersion";
    public static final String CARD_FUND_KEY = "fund";

    // Stores a reference to the React application context
    private static ReactApplicationContext reactApplicationContext;

    /**
     * The context goes into a static field, so the last constructed instance's context is the one
     * every call uses to open the preferences.
     */
    CardStorageModule(ReactApplicationContext context) {
        super(context);
        reactApplicationContext = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches the @ReactMethod functions below under this name.
        return "CardStorage";
    }

    /**
     * Reopens the file on each call; getOrCreate makes the AES-256-GCM master key in the Android
     * keystore on first use and reuses it afterwards. Keys are encrypted with AES256-SIV, which is
     * deterministic so lookups by name still work, and values with AES256-GCM. These schemes and
     * the file name must match HCEService or it cannot decrypt the card.
     */
    private SharedPreferences getEncryptedSharedPreferences() throws IOException, GeneralSecurityException {
        String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
            SECRET_PREFS_FILE_NAME,
            masterKey,
            reactApplicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * True only when all seven strings are non-empty; it stops at the first empty one.
     * lastUpdatedDate and members are not checked, so an empty date is stored as is.
     */
    private boolean validateCardDetails(String memberNumber, String cardNumber, String expiry, String lastUpdatedToken, String appVersion, String status, String fund) {
        return memberNumber.length() > 0
               && cardNumber.length() > 0
               && expiry.length() > 0
               && lastUpdatedToken.length() > 0
               && appVersion.length() > 0
               && status.length() > 0
               && fund.length() > 0;
    }

    @ReactMethod
    public void deleteCardDetails(Promise promise) {
        try {
            SharedPreferences.Editor editor = getEncryptedSharedPreferences().edit();

            // clear() removes every key in this file, not only digitalCard. commit() writes
            // synchronously and returns whether the write succeeded, which decides between resolve
            // and reject.
            boolean result = editor.clear().commit();

            if (result) {
                promise.resolve(true);
            } else {
                promise.reject("ERROR_DIGITAL_CARD_DELETE", "Failed to delete digital card from persistent storage");
            }
        } catch (GeneralSecurityException securityException) {
            promise.reject("ERROR_DIGITAL_CARD_DELETE_SECURITY", securityException.getMessage(), securityException);
        } catch (IOException ioException) {
            promise.reject("ERROR_DIGITAL_CARD_DELETE", ioException.getMessage(), ioException);
        }
    }

    @ReactMethod
    public void getCardDetails(Promise promise) {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences();
            // A missing key yields null, which becomes a NOT_FOUND rejection rather than a
            // resolved null.
            String card = sharedPreferences.getString(CARD_KEY, null);

            if (card != null) {
                // Resolves with the raw JSON string; the caller parses it.
                promise.resolve(card);
            } else {
                promise.reject("ERROR_DIGITAL_CARD_NOT_FOUND", "Card not found");
            }
        } catch (GeneralSecurityException securityException) {
            promise.reject("ERROR_DIGITAL_CARD_READ_SECURITY", securityException.getMessage(), securityException);
        } catch (IOException ioException) {
            promise.reject("ERROR_DIGITAL_CARD_READ", ioException.getMessage(), ioException);
        }
    }

    @ReactMethod
    public void storeCardDetails(String memberNumber,
                                 String cardNumber,
                                 String expiry,
                                 ReadableArray members,
                                 String lastUpdatedToken,
                                 String lastUpdatedDate,
                                 String appVersion,
                                 String status,
                                 String fund,
                                 Promise promise) {


        // Validation runs before storage is opened, so bad input never touches the file.
        if (!validateCardDetails(memberNumber, cardNumber, expiry, lastUpdatedToken, appVersion, status, fund)) {
            promise.reject("ERROR_DIGITAL_CARD_VALIDATE", "One or more card parameters is missing");
        } else {
            try {
                SharedPreferences.Editor editor = getEncryptedSharedPreferences().edit();
                // toArrayList turns the bridge array into plain Java lists and maps, which the
                // JSONArray constructor can wrap.
                ArrayList<Object> membersList = members.toArrayList();
                JSONArray membersJson = new JSONArray(membersList);

                // The result looks like
                // {"memberNumber":"…","cardNumber":"…","expiry":"…","members":[…],…,"fund":"…"},
                // with one entry per key constant above.
                JSONObject cardInfoObj = new JSONObject();
                cardInfoObj.put(CARD_MEMBER_NUMBER_KEY, memberNumber);
                cardInfoObj.put(CARD_CARD_NUMBER_KEY, cardNumber);
                cardInfoObj.put(CARD_EXPIRY_KEY, expiry);
                cardInfoObj.put(CARD_MEMBERS_KEY, membersJson);
                cardInfoObj.put(CARD_LAST_UPDATED_TOKEN_KEY, lastUpdatedToken);
                cardInfoObj.put(CARD_LAST_UPDATED_DATE_KEY, lastUpdatedDate);
                cardInfoObj.put(CARD_STATUS_KEY, status);
                cardInfoObj.put(CARD_APP_VERSION_KEY, appVersion);
                cardInfoObj.put(CARD_FUND_KEY, fund);

                // Overwrites any earlier card, so only one card is ever stored.
                editor.putString(CARD_KEY, cardInfoObj.toString());

                // commit() rather than apply() so that a failed write can reject the promise.
                boolean result = editor.commit();
                if (result) {
                    promise.resolve(true);
                } else {
                    promise.reject("ERROR_DIGITAL_CARD_SAVE", "Failed to write digital card parameters to persistent storage");
                }
            } catch (GeneralSecurityException securityException) {
                promise.reject("ERROR_DIGITAL_CARD_SAVE_SECURITY", securityException.getMessage(), securityException);
            } catch (IOException | JSONException exception) {
                promise.reject("ERROR_DIGITAL_CARD_SAVE", exception.getMessage(), exception);
            }
        }
    }
}
