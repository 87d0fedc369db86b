/*
 * Checks the card storage module and the reader-facing HCE service together. Each test stores,
 * reads or deletes a card through CardStorageModule with a RecordingPromise, then inspects the
 * settled promise, the raw preferences file or the bytes HCEService returns. The service is built
 * fresh for each reader command. Its reply therefore shows what an earlier store() or
 * deleteCardDetails() left behind, which ties the two halves through the app's storage.
 */
package com.evralia.DigitalCard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evralia.DigitalCard.HCE.HCEService;
import com.evralia.DigitalCard.Storage.CardStorageModule;
import com.evralia.DigitalCard.Storage.CardStoragePackage;
import com.evralia.RecordingPromise;
import com.evralia.stubs.AndroidKeyStoreProvider;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DigitalCardTest {

    /** SELECT by AID, as a reader sends it; the service answers every command alike. */
    private static final byte[] SELECT_APDU =
            {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    /**
     * Module instance rebuilt for every test by setUp from the package, under the name JavaScript
     * uses.
     */
    private CardStorageModule cardStorage;

    @Before
    public void setUp() {
        // install() adds the provider only when absent, so this re-adds it after
        // keystoreFailureRejectsStoreAndDelete removes it.
        AndroidKeyStoreProvider.install();
        cardStorage = RecordingPromise.module(new CardStoragePackage(),
                new ReactApplicationContext(RuntimeEnvironment.getApplication()), "CardStorage");
    }

    /**
     * Fixes every argument but card number, expiry and fund. The promise is read as soon as the
     * call returns, so these tests rely on the module settling it before it returns.
     */
    private RecordingPromise store(String cardNumber, String expiry, String fund) throws Exception {
        RecordingPromise promise = new RecordingPromise();
        cardStorage.storeCardDetails("M42", cardNumber, expiry, JavaOnlyArray.of("Ann", "Bob"),
                "token", "2025-01-01", "1.0", "active", fund, promise);
        return promise;
    }

    private RecordingPromise read() {
        RecordingPromise promise = new RecordingPromise();
        cardStorage.getCardDetails(promise);
        return promise;
    }

    private static byte[] readerAnswer() {
        // A new service per call, given the same SELECT command and a null extras bundle, so no
        // state carries over from an earlier service instance.
        return Robolectric.buildService(HCEService.class).create().get().processCommandApdu(SELECT_APDU, null);
    }

    /**
     * Builds the expected reply: the ASCII body followed by the two status bytes. For example,
     * answer("AB", 0x90, 0x00) gives {0x41, 0x42, 0x90, 0x00}.
     */
    private static byte[] answer(String body, int sw1, int sw2) {
        byte[] ascii = body.getBytes(StandardCharsets.US_ASCII);
        byte[] result = Arrays.copyOf(ascii, ascii.length + 2);
        result[ascii.length] = (byte) sw1;
        result[ascii.length + 1] = (byte) sw2;
        return result;
    }

    @Test
    public void storedCardIsReadBackAsEncryptedJson() throws Exception {
        assertEquals(true, store("1234", "2512", "hbf").value);

        RecordingPromise read = read();
        JSONObject card = new JSONObject((String) read.value);
        assertEquals("M42", card.getString("memberNumber"));
        assertEquals("1234", card.getString("cardNumber"));
        assertEquals("2512", card.getString("expiry"));
        assertEquals("Bob", card.getJSONArray("members").getString(1));
        assertEquals("hbf", card.getString("fund"));

        // Reads the raw encrypted preferences file. Its map's toString is "{}" when empty, so a
        // length above 2 proves something was written, and the missing "1234" proves the number is
        // not kept in clear text.
        String file = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CardStorageModule.SECRET_PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getAll().toString();
        assertTrue(file.length() > 2);
        assertFalse(file.contains("1234"));
    }

    @Test
    public void emptyFieldRejectsAndStoresNothing() throws Exception {
        RecordingPromise promise = store("1234", "", "hbf");
        assertEquals("ERROR_DIGITAL_CARD_VALIDATE", promise.code);
        // NOT_FOUND after the rejected store shows that validation fails before anything is
        // written.
        assertEquals("ERROR_DIGITAL_CARD_NOT_FOUND", read().code);
    }

    @Test
    public void deleteClearsTheCard() throws Exception {
        // Storage starts empty in each test, which gives the later NOT_FOUND its meaning.
        assertEquals("ERROR_DIGITAL_CARD_NOT_FOUND", read().code);
        store("1234", "2512", "hbf");

        RecordingPromise deleted = new RecordingPromise();
        cardStorage.deleteCardDetails(deleted);
        assertEquals(true, deleted.value);
        assertEquals("ERROR_DIGITAL_CARD_NOT_FOUND", read().code);
    }

    @Test
    public void keystoreFailureRejectsStoreAndDelete() throws Exception {
        // With the keystore provider gone, both store and delete fail with their own security
        // codes, so delete touches the keystore too.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("ERROR_DIGITAL_CARD_SAVE_SECURITY", store("1234", "2512", "hbf").code);

        RecordingPromise deleted = new RecordingPromise();
        cardStorage.deleteCardDetails(deleted);
        assertEquals("ERROR_DIGITAL_CARD_DELETE_SECURITY", deleted.code);
    }

    @Test
    public void readerGetsTheStoredCard() throws Exception {
        store("1234", "2512", "hbf");
        assertArrayEquals(answer("9036002500000001234=2512", 0x90, 0x00), readerAnswer());
    }

    @Test
    public void readerAnswerFollowsFundAndKeepsLongNumbersWhole() throws Exception {
        store("1234", "2601", "gmf");
        // Both funds give a 19-digit field ending in the padded card number. With fund "other",
        // the 12-digit number is instead left-padded with zeros to 20 digits and is never cut.
        assertArrayEquals(answer("9036004000000001234=2601", 0x90, 0x00), readerAnswer());
        store("123456789012", "2601", "other");
        assertArrayEquals(answer("00000000123456789012=2601", 0x90, 0x00), readerAnswer());
    }

    @Test
    public void readerWithoutCardGetsZeroedBodyAndStatus9301() {
        // With no card stored, the body keeps the same digits-"="-expiry shape filled with zeros,
        // and the status turns from 0x90 0x00 to 0x93 0x01.
        assertArrayEquals(answer("0000000000000000000=0000", 0x93, 0x01), readerAnswer());
    }
}
