// Stand-in for Expo's SplashScreenManager: there is no JavaScript app to wait for, so no splash.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  /**
   * Does nothing here, whereas Expo's manager shows a splash screen on the activity.
   */
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
