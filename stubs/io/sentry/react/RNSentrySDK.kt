// Stand-in for Sentry's React Native SDK: an error-reporting service, not set up here.
package io.sentry.react

import android.content.Context

object RNSentrySDK {
  /**
   * Does nothing here, unlike Sentry's SDK, which starts error reporting.
   */
  @JvmStatic
  fun init(context: Context) {}
}
