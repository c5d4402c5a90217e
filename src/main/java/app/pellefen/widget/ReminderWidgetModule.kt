/*
 * Expo module whose async publish stores the payload string as the widget snapshot, then asks the
 * provider to refresh.
 */
package app.pellefen.widget

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ReminderWidgetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WubuReminderWidget")

    AsyncFunction("publish") { payload: String ->
      val context = requireNotNull(appContext.reactContext).applicationContext
      // Written first, so the refresh reads the new data.
      ReminderWidgetSnapshot.write(context, payload)
      ReminderWidgetProvider.refreshAll(context)
    }
  }
}
