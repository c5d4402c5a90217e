package app.pellefen.widget

import android.content.Context
import org.json.JSONArray

/**
 * The last published reminder rows, kept in preferences so widgets can redraw without the JS side.
 */
object ReminderWidgetSnapshot {
  private fun prefs(context: Context) =
    context.getSharedPreferences("wubu.reminder-widget", Context.MODE_PRIVATE)

  fun write(context: Context, payload: String) {
    // Parsed before it is stored, so a malformed payload is rejected and the last good rows stay.
    parse(payload)
    prefs(context).edit().putString("payload", payload).apply()
  }

  fun read(context: Context): List<ReminderRow> =
    prefs(context).getString("payload", null)?.let(::parse).orEmpty()

  private fun parse(payload: String): List<ReminderRow> {
    val rows = JSONArray(payload)
    return List(rows.length()) { i ->
      val row = rows.getJSONObject(i)
      ReminderRow(
        row.getString("id"),
        row.getString("name"),
        row.getString("location"),
        row.getString("status"),
        row.getBoolean("expiry")
      )
    }
  }
}
