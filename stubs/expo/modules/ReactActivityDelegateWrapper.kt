// Stand-in for Expo's ReactActivityDelegateWrapper: forwards the lifecycle to the wrapped delegate
// (Expo's own activity listeners are not here).
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * isNewArchitectureEnabled is ignored here, and Expo's wrapper also notifies its packages'
 * activity lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()
}
