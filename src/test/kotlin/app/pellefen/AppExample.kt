package app.pellefen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.pellefen.widget.ReminderWidgetModule
import app.pellefen.widget.ReminderWidgetProvider
import com.facebook.react.ReactActivity
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    // The JS side publishes two reminders; a widget placed on the home screen shows them.
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val widget = widgets.createWidget(ReminderWidgetProvider::class.java, R.layout.reminder_widget)
    ReminderWidgetModule().apply { appContext = AppContext(app) }.call("publish",
      """[{"id":"a","name":"牛奶","location":"冰箱","status":"明天过期","expiry":true},""" +
        """{"id":"b","name":"电池","location":"抽屉","status":"剩 2 节","expiry":false}]""")
    val lines = widgets.getViewFor(widget) as ViewGroup
    println("reminder widget:")
    for (i in 0 until lines.childCount) {
      val line = lines.getChildAt(i) as TextView
      if (line.visibility == View.VISIBLE) println("  ${line.text}")
    }
  }
}
