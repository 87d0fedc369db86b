/*
 * Every reject overload funnels into the four-argument form, so a module records the same fields
 * whichever overload it calls. The throwable and userInfo are dropped. Tests read the public
 * fields right after a module method returns.
 */
package com.evralia;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.ReactPackage;

import java.util.List;

/**
 * The host side's Promise: records what a module resolved or rejected (React Native's own
 * PromiseImpl needs native code to reject).
 */
public class RecordingPromise implements Promise {

    public boolean resolved;
    public boolean rejected;
    /**
     * Stays null on rejection, and is null after resolve(null).
     */
    public Object value;
    /**
     * Null when a module rejects through an overload that takes only a throwable or only a
     * message.
     */
    public String code;
    public String message;

    /** The module that the package registers under the name JavaScript calls, as React Native finds it. */
    @SuppressWarnings("unchecked")
    public static <T> T module(ReactPackage reactPackage, ReactApplicationContext context, String name) {
        // A new set of modules is created on every call, so each lookup returns a fresh instance.
        // The unchecked cast means a wrong target type fails at the caller's assignment.
        for (NativeModule module : (List<NativeModule>) reactPackage.createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new IllegalArgumentException("No module named " + name);
    }

    @Override
    public void resolve(Object value) {
        resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        rejected = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }

    @Override
    public String toString() {
        // Rejection is checked first, so a promise both resolved and rejected prints as rejected.
        if (rejected) {
            return "rejected " + code + ": " + message;
        }
        return resolved ? "resolved " + value : "pending";
    }
}
