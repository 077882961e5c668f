// Stand-in for React Native's ReactActivityDelegate: tells the app's ReactHost which activity is
// in front, so the native modules see it; it loads no JavaScript.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity?,
  mainComponentName: String?,
) {
  private val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  /**
   * Empty; React Native's delegate loads the app here.
   */
  open fun onCreate(savedInstanceState: Bundle?) {}

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onPause() {
    reactHost?.onHostPause(activity)
  }
}
