/*
 * Registers the CardStorage native module with React Native: createNativeModules returns a
 * one-element list holding a new CardStorageModule for the given context, and no view managers are
 * provided.
 */
package com.evralia.DigitalCard.Storage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardStoragePackage implements ReactPackage {

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    List modules = new ArrayList<>();

    modules.add(new CardStorageModule(reactContext));

    return modules;
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
