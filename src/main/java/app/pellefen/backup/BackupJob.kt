/*
 * Holds one backup's output name, working directory, snapshot file, progress fields shared across
 * threads, and a future delivering upload options.
 */
package app.pellefen.backup

import java.io.File
import java.util.concurrent.CompletableFuture

internal class BackupJob(val filename: String, val directory: File) {
  @Volatile var phase = "packing"
  @Volatile var percent = 0
  @Volatile var missingImages = 0
  val snapshot = File(directory, "backup.json")
  val upload = CompletableFuture<BackupUploadOptions>()
}
