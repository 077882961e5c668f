/*
 * Sets up the application-wide React Native host through Expo's factory and forwards configuration
 * changes to Expo modules. onCreate runs in a fixed order: it initialises Sentry, sets the
 * new-architecture release level, loads React Native, and only then notifies Expo modules of
 * application creation.
 */
package com.dorrerel.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import com.facebook.react.common.ReleaseLevel

import io.sentry.react.RNSentrySDK

import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access from the autolinked package list, so the host is created once per
   * process.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
          applicationContext,
          PackageList(this).packages.apply {
          }
      )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()

    RNSentrySDK.init(this)

    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // Uppercasing "stable" gives "STABLE"; the catch falls back to the same level if the enum
      // lacks that name.
      ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }

    loadReactNative(this)

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
