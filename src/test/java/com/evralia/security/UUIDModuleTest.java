/*
 * Gets UUIDModule by name from its package and calls generateUUIDV4 twice, checking the version,
 * format and uniqueness.
 */
package com.evralia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evralia.RecordingPromise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UUIDModuleTest {

    @Test
    public void generatesANewVersion4UuidEachCall() {
        UUIDModule uuid = RecordingPromise.module(new UUIDPackage(),
                new ReactApplicationContext(RuntimeEnvironment.getApplication()), "UUID");
        RecordingPromise first = new RecordingPromise();
        RecordingPromise second = new RecordingPromise();
        uuid.generateUUIDV4(first);
        uuid.generateUUIDV4(second);

        UUID parsed = UUID.fromString((String) first.value);
        assertEquals(4, parsed.version());
        // UUID.toString gives the lowercase 36-character form, so round-trip equality proves the
        // module returns that exact form.
        assertEquals(first.value, parsed.toString());
        // Two calls must give different values.
        assertNotEquals(first.value, second.value);
    }
}
