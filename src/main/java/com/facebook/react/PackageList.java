/*
 * Hands React Native its packages. getPackages builds a new mutable list on every call, holding
 * one ExpoModulesPackage, so a caller that adds to it never changes later results.
 */
package com.facebook.react;

import android.app.Application;

import expo.modules.ExpoModulesPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's React Native packages, as autolinking generates them.
 */
public class PackageList {
    private final Application application;

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage()));
    }
}
