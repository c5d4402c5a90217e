/*
 * Exception whose message is the failure text shown in the backup notification.
 */
package app.pellefen.backup

internal class BackupFailure(message: String) : Exception(message)
