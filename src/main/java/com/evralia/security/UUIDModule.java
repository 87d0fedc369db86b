/*
 * Gives JavaScript a native module named "UUID" whose generateUUIDV4 resolves a random version 4
 * UUID from java.util.UUID as a lowercase, hyphenated 36-character string.
 */
package com.evralia.security;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.UUID;

public class UUIDModule extends ReactContextBaseJavaModule {

   UUIDModule(ReactApplicationContext context) {
     super(context);
   }

   @Override
   public String getName() {
     return "UUID";
   }

   @ReactMethod
   public void generateUUIDV4(Promise promise) {
      promise.resolve(UUID.randomUUID().toString());
   }
}
