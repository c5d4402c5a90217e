/*
 * Hosts the React Native component "main", registering the splash screen before creation. It wraps
 * the default delegate so Expo modules take part, with Fabric set by the new-architecture flag. On
 * Android 11 and below, back moves the task to the background.
 */
package app.pellefen.home

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null drops any saved instance state, so the activity starts fresh instead of
    // restoring views.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below, move the task to the back instead of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Falls back to the default handling when the task cannot be moved back.
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
