package app.pellefen

import android.app.Activity
import com.facebook.react.ReactActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: `mvn -q test -Dtest=AppExample` launches the app as the launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().get() as ReactActivity
    println("launched ${activity.javaClass.name} (${activity.title}), hosting the JS component \"${activity.reactActivityDelegate.mainComponentName}\"")
  }
}
