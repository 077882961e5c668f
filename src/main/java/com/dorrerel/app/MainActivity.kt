/*
 * Hosts the React Native root component "main" in an Android activity. It wraps the default
 * delegate in Expo's delegate wrapper, registers the splash screen before creation, and changes
 * back-button behaviour on older Android versions.
 */
package com.dorrerel.app

import expo.modules.splashscreen.SplashScreenManager

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the [ReactActivityDelegate] for this activity.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this,
            getMainComponentName(),
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {}
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means the superclass restores no saved instance
    // state after the activity is recreated.
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back moves the task to the background instead of finishing it; the
    // default back action runs only if moveTaskToBack reports failure.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if(!moveTaskToBack(false))
            super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
