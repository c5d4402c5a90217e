/*
 * Immutable value holding a reminder's id, name, location, status and expiry flag.
 */
package app.pellefen.widget

data class ReminderRow(
  val id: String,
  val name: String,
  val location: String,
  val status: String,
  val expiry: Boolean
)
