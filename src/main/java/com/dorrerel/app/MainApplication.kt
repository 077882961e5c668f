package com.dorrerel.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import e7.a_2
import e7.h_2

import g3.d_2

import io.sentry.react.F_2

import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is built on first access rather than at application creation.
   */
  override val reactHost: ReactHost by lazy {
    h_2.b(
          applicationContext,
          PackageList(this).packages.apply {
          }
      )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()

    F_2.b(this)

    // Locale.ROOT keeps the uppercase result independent of the device locale; any unrecognised
    // name falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      d_2.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      d_2.STABLE
    }

    // The release level is assigned before this call, so it is already in place when React Native
    // loads.
    loadReactNative(this)

    a_2.b(this)
  }
}
