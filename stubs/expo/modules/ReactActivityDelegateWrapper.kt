// Stand-in for Expo's ReactActivityDelegateWrapper: the framework can't run here.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * This only forwards to the wrapped delegate; Expo's wrapper also runs its registered activity
   * lifecycle listeners here.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
