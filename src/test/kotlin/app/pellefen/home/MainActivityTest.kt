/*
 * Launches MainActivity under Robolectric and checks three things: it hosts the "main" component
 * through Expo's wrapper delegate, it starts again after recreate, and it handles back differently
 * by Android version. The stubbed delegate sets a root view tagged with the component name, and
 * the first test reads that tag from the content view.
 */
package app.pellefen.home

import android.os.Build
import android.view.ViewGroup
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

  @Test
  fun launchHostsMainThroughTheWrapperAndARecreatedActivityStarts() {
    val controller = launch()
    controller.recreate()
    val activity = controller.get()
    assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
  }

  @Test
  fun backRunsTheDefaultBackOnAndroid12AndLater() {
    val activity = launch().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToTheBackOnAndroid11() {
    val sdk = Build.VERSION.SDK_INT
    // Faking SDK 30 reaches the Android 11 branch; finally restores the real value because the
    // static field outlives this test.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val activity = launch().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
