/*
 * Registers the UUID native module with React Native: createNativeModules returns a list holding a
 * single new UUIDModule, and the package supplies no view managers.
 */
package com.evralia.security;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UUIDPackage implements ReactPackage {

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    List modules = new ArrayList<>();

    modules.add(new UUIDModule(reactContext));

    return modules;
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
