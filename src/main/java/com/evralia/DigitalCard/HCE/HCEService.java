package com.evralia.DigitalCard.HCE;

import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers NFC reader commands with the stored digital card, read from the same encrypted
 * preferences file that CardStorageModule writes.
 */
public class HCEService extends HostApduService {

    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Expects an even number of hex digits. An odd length reads past the end and throws
     * StringIndexOutOfBoundsException.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes two uppercase hex digits per byte, so the result is always twice the input length.
     */
    public static String bytesToHex(byte[] b) {
        char[] hexChars = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            hexChars[i * 2] = HEX_CHARS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static byte[] buildCardResponse(String cardNumber, String expirationDate, String fund) {
        // For fund "hbf" and card "1234", the body is "9036002500000001234=" followed by the
        // expiry.
        String resp = fundPrefix(fund) + padCardNumber(cardNumber) + '=' + expirationDate;
        // The hex round trip only appends the bytes 0x90 0x00, the standard APDU success status
        // word, after the ASCII body.
        return hexToBytes(bytesToHex(resp.getBytes()) + "9000");
    }

    private static byte[] buildStatusResponse(String status) {
        // Same layout as a card response with every field zeroed (24 bytes), followed by the given
        // status bytes.
        String resp = "00000000" + padCardNumber("0") + "=" + "0000";
        return hexToBytes(bytesToHex(resp.getBytes()) + status);
    }

    private SharedPreferences getEncryptedSharedPreferences() throws IOException, GeneralSecurityException {
        String sharedPrefFile = "HBFSharedPrefs";
        // The file name and encryption schemes must match CardStorageModule, or this reads a
        // different or undecryptable store.
        String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
                sharedPrefFile,
                masterKey,
                this,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Reads the stored card details string in its entirety
     * @return a String of the JSON containing the card details
     */
    private String readStoredCard() {
        try {
            SharedPreferences sharedPrefs = getEncryptedSharedPreferences();
            // Null when no card has been stored.
            return sharedPrefs.getString("digitalCard", null);

        } catch (IOException | GeneralSecurityException e) {
            // Failed to read from store
            FirebaseCrashlytics.getInstance().recordException(e);
            // Null on failure as well, so the caller handles it like a missing card.
            return null;
        }
    }

    /**
     * Gets the standard prefix for the provided fund name
     * @param fund The name of the fund associated with the card (i.e. "hbf" or "gmf")
     * @return The fund prefix
     */
    private static String fundPrefix(final String fund) {
        // Unknown funds still get a card response, with an all-zero prefix.
        switch (fund) {
            case "hbf":
                return "90360025";
            case "gmf":
                return "90360040";
            default:
                return "00000000";
        }
    }

    /**
     * Left pads the provided card number with zeroes up to 11 characters
     * @param cardNumber The card number to pad
     * @return The padded card number
     */
    private static String padCardNumber(String cardNumber) {
        return leftPadZeros(cardNumber, 11);
    }

    /**
     * Left pads with zeroes up to the intended length
     * @return The padded string
     */
     private static String leftPadZeros(String s, int desiredLength) {
        // Longer numbers are returned whole and never truncated.
        if (s.length() >= desiredLength) {
            return s;
        }

        StringBuilder result = new StringBuilder();
        int numZerosToAdd = desiredLength - s.length();
        while (result.length() < numZerosToAdd) {
            result.append('0');
        }

        // Example: "1234" padded to 11 becomes "00000001234".
        return result.append(s).toString();
     }

    /**
     * Returns true when none of the provided strings is null
     */
     private static boolean allNonNull(String a, String b, String c) {
        return a != null && b != null && c != null;
     }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        // The command bytes are never inspected. Every APDU gets the same response, built from a
        // fresh read of storage.
        final String cardString = readStoredCard();

        try {
            // A null cardString from readStoredCard fails here and ends in one of the catches
            // below, giving status 9301.
            final JSONObject cardJson = new JSONObject(cardString);
            // getString throws JSONException for an absent key, so a missing field also ends in
            // the catch below.
            final String cardNumber = cardJson.getString("cardNumber");
            final String expiry = cardJson.getString("expiry");
            final String fund = cardJson.getString("fund");

            if (allNonNull(cardNumber, expiry, fund)) {
                return buildCardResponse(cardNumber, expiry, fund);
            } else {
                return buildStatusResponse("9301");
            }

        } catch (final JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return buildStatusResponse("9301");
        } catch (final NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return buildStatusResponse("9301");
        }
    }

    @Override
    public void onDeactivated(int reason) {
        // Nothing to clean up when the service is deactivated.
    }
}
