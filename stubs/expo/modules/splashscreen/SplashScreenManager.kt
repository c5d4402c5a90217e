// Stand-in for Expo's SplashScreenManager: the framework can't run here, and the splash screen is
// the JS app's, so registering shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
