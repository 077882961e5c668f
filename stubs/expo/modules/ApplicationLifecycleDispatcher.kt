// Stand-in for Expo's ApplicationLifecycleDispatcher: no Expo package here registers a listener.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  /**
   * Both methods do nothing here, unlike Expo, which passes these events on to each package's
   * application lifecycle listeners.
   */
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
