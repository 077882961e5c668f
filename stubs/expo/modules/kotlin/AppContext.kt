// Stand-in for Expo's AppContext: what a module sees of the app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  /** The resumed React activity, null when none is in front. */
  var currentActivity: Activity? = null
}
