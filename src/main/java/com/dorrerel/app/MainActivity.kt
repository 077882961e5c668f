package com.dorrerel.app

import D8.d_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import e7.o_2

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the [ReactActivityDelegate] for this activity.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return o_2(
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
    d_2.k(this)
    // Passing null instead of savedInstanceState means the superclass never restores saved view
    // state, so the screen is always rebuilt fresh.
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back sends the task to the background instead of finishing it, and
    // falls back to the default only if that move fails.
    if (Build.VERSION.SDK_INT <= 30) {
      if(!moveTaskToBack(false))
            super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
