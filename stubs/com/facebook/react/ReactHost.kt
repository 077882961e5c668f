// Stand-in for React Native's ReactHost. The real one runs the JavaScript engine; here a caller
// takes the JavaScript side's part and calls the native modules by name with plain values
// (String, Double, Boolean, Map, List, null).
package com.facebook.react

import android.app.Activity
import java.util.concurrent.CompletableFuture

interface ReactHost {
  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  /** Calls a sync function of the module named [module] and returns its value. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any?

  /** Calls an async function; the future completes with the promise's value or its rejection. */
  fun callAsyncFunction(module: String, function: String, vararg args: Any?): CompletableFuture<Any?>
}
