// Stand-in for React Native's DefaultReactActivityDelegate (Fabric switch ignored: no renderer).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
