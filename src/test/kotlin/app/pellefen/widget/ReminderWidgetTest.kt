/*
 * Checks ReminderWidgetModule's publish through the rendered widget views. Rows reach widgets
 * placed both before and after publish, a malformed payload throws and leaves the last rows shown,
 * and an empty list brings back the empty line. Widgets are created with the shadow
 * AppWidgetManager, and text reads one line of a widget's current view by id.
 */
package app.pellefen.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import app.pellefen.R
import expo.modules.kotlin.AppContext
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderWidgetTest {
  private val app = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private val module = ReminderWidgetModule().apply { appContext = AppContext(app) }
  private val twoRows = """[{"id":"a","name":"牛奶","location":"冰箱","status":"明天过期","expiry":true},""" +
    """{"id":"b","name":"电池","location":"抽屉","status":"剩 2 节","expiry":false}]"""

  private fun place() = widgets.createWidget(ReminderWidgetProvider::class.java, R.layout.reminder_widget)

  private fun text(widget: Int, line: Int) = widgets.getViewFor(widget).findViewById<TextView>(line)

  @Test
  fun publishShowsTheRowsOnPlacedWidgetsAndOnWidgetsPlacedAfter() {
    val before = place()
    module.call("publish", twoRows)
    // A widget placed after publish gets its rows when the provider's onUpdate reads the stored
    // snapshot.
    for (widget in listOf(before, place())) {
      assertEquals("牛奶 · 冰箱 · 明天过期", text(widget, R.id.row_0).text.toString())
      assertEquals("电池 · 抽屉 · 剩 2 节", text(widget, R.id.row_1).text.toString())
      // The first row is an expiry and the second is not, so their text colors must differ.
      assertNotEquals(text(widget, R.id.row_0).currentTextColor, text(widget, R.id.row_1).currentTextColor)
      assertEquals(View.GONE, text(widget, R.id.row_2).visibility)
      assertEquals(View.GONE, text(widget, R.id.empty).visibility)
    }
  }

  @Test
  fun aMalformedPayloadIsRejectedAndAnEmptyOneShowsTheEmptyLine() {
    val widget = place()
    assertEquals(View.VISIBLE, text(widget, R.id.empty).visibility)
    module.call("publish", twoRows)
    // The truncated payload fails to parse before anything is stored, so row_0 still shows the
    // first publish.
    assertThrows(JSONException::class.java) { module.call("publish", """[{"id":"a"""") }
    assertEquals("牛奶 · 冰箱 · 明天过期", text(widget, R.id.row_0).text.toString())
    module.call("publish", "[]")
    assertEquals(View.VISIBLE, text(widget, R.id.empty).visibility)
    assertEquals(View.GONE, text(widget, R.id.row_0).visibility)
  }
}
