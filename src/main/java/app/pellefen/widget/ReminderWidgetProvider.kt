/*
 * Renders the stored reminder rows into this widget's layout and pushes the result to widgets.
 * onUpdate redraws the ids the system hands it. refreshAll finds every placed instance of this
 * provider and redraws them. Both go through views, which reads ReminderWidgetSnapshot afresh on
 * each call.
 */
package app.pellefen.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.pellefen.R

class ReminderWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
    manager.updateAppWidget(appWidgetIds, views(context))
  }

  companion object {
    // The layout has room for this many rows; later rows are left out.
    private val rowViews = intArrayOf(R.id.row_0, R.id.row_1, R.id.row_2)

    fun refreshAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, ReminderWidgetProvider::class.java))
      manager.updateAppWidget(ids, views(context))
    }

    private fun views(context: Context): RemoteViews {
      val rows = ReminderWidgetSnapshot.read(context)
      return RemoteViews(context.packageName, R.layout.reminder_widget).apply {
        setViewVisibility(R.id.empty, if (rows.isEmpty()) View.VISIBLE else View.GONE)
        // Iterates the three fixed row views, not the rows. With two rows, row_2 gets no row and
        // is hidden; with five rows, the fourth and fifth never show.
        rowViews.forEachIndexed { i, view ->
          val row = rows.getOrNull(i)
          setViewVisibility(view, if (row == null) View.GONE else View.VISIBLE)
          if (row == null) return@forEachIndexed
          setTextViewText(view, "${row.name} · ${row.location} · ${row.status}")
          setTextColor(view, context.getColor(if (row.expiry) R.color.expiry_text else R.color.reminder_text))
        }
      }
    }
  }
}
