// Stand-in for React Native's LegacyArchitectureLogger: the real one reports legacy-architecture
// classes to the JavaScript runtime's logger, which is not here.
package com.facebook.react.common.annotations.internal

object LegacyArchitectureLogger {
  @JvmStatic
  fun assertLegacyArchitecture(name: String) {}
}
