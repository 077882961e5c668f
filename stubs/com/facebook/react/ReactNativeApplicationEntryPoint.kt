// Stand-in for React Native's entry point: the real one loads the native libraries and the
// JavaScript engine, which the JVM cannot load, so this does nothing.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
