// Stand-in for React Native's ReactActivity: the real one hosts the JavaScript app, which needs a
// JavaScript engine and native libraries that the JVM cannot load. This one only runs the
// delegate's lifecycle, and a back press goes straight to the default, as no JavaScript handles it.
package com.facebook.react

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Only create, resume and pause reach the delegate; React Native's activity also forwards destroy,
 * new intents and activity results.
 */
abstract class ReactActivity : FragmentActivity() {
  private val delegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  protected open fun getMainComponentName(): String? = null

  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, getMainComponentName())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    delegate.onResume()
  }

  override fun onPause() {
    delegate.onPause()
    super.onPause()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
