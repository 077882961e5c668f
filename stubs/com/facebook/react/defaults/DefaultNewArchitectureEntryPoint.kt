// Stand-in for React Native's DefaultNewArchitectureEntryPoint: holds the settings the app sets.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic val fabricEnabled: Boolean = true

  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
