/*
 * Keeps at most one backup run in memory and mirrors its phase, error and last success to shared
 * preferences, so a later process can still report them. reserve claims the slot, makes a uniquely
 * named working directory and stores phase "packing". finish records success or failure, deletes
 * that directory and frees the slot. recover runs first in reserve and status. reserve, finish and
 * status are synchronized on the object.
 */
package app.pellefen.backup

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal object BackupState {
  /**
   * Volatile so find can read the current job without taking the object's lock.
   */
  @Volatile
  var active: BackupJob? = null
    private set

  private fun prefs(context: Context) =
    context.getSharedPreferences("wubu.remote-backup", Context.MODE_PRIVATE)

  private fun storage(context: Context) =
    File(context.noBackupFilesDir, "remote-backup")

  private fun today() =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  fun find(filename: String) = active?.takeIf { it.filename == filename }

  @Synchronized
  fun reserve(
    context: Context,
    baseFilename: String,
    day: String,
    automatic: Boolean
  ): BackupJob? {
    if (active != null) return null
    recover(context)
    val p = prefs(context)
    // An automatic run is skipped if today already had an automatic attempt or any successful
    // backup.
    if (automatic && (
      p.getString("lastAutoDay", "") == day ||
      p.getString("lastSuccessDay", "") == day
    )) return null
    require(Regex("""wubu-backup-\d{4}-\d{2}-\d{2}-\d{6}\.zip""").matches(baseFilename))
    val stem = baseFilename.removeSuffix(".zip")
    // Appends 16 hex characters, so two runs with the same base name still get separate
    // directories and files.
    val nonce = UUID.randomUUID().toString().replace("-", "").take(16)
    val filename = "$stem-$nonce.zip"
    val directory = File(storage(context), filename)
    val edit = p.edit()
      .putString("filename", filename)
      .remove("error")
      .remove("missingImages")
    // Written before mkdirs, so an automatic attempt that fails here still blocks another
    // automatic try that day.
    if (automatic) edit.putString("lastAutoDay", day)
    if (!directory.mkdirs()) {
      edit.putString("phase", "failed")
        .putString("error", "无法保存备份，请检查设备存储空间")
        .apply()
      return null
    }
    edit.putString("phase", "packing").apply()
    active = BackupJob(filename, directory)
    return active
  }

  @Synchronized
  fun finish(context: Context, job: BackupJob, error: String?) {
    // Identity check: a job that is no longer the active one cannot overwrite the stored outcome.
    if (active !== job) return
    val e = prefs(context).edit()
    if (error == null) {
      e.putString("phase", "success")
        .remove("error")
        .putInt("missingImages", job.missingImages)
        .putString("lastSuccessFilename", job.filename)
        .putString("lastSuccessDay", today())
        .putLong("lastSuccessAt", System.currentTimeMillis())
    } else {
      e.putString("phase", "failed").putString("error", error)
    }
    e.apply()
    // Takes the job's own lock before deleting its directory.
    synchronized(job) {
      job.directory.deleteRecursively()
    }
    active = null
  }

  @Synchronized
  fun status(context: Context): Map<String, Any> {
    recover(context)
    val p = prefs(context)
    val job = active
    return buildMap {
      // A live job's phase wins over the stored one, which defaults to "idle".
      put("phase", job?.phase ?: p.getString("phase", "idle")!!)
      p.getString("filename", null)?.let { put("filename", it) }
      p.getString("error", null)?.let { put("error", it) }
      p.getString("lastSuccessFilename", null)?.let { put("lastSuccessFilename", it) }
      // Stays 0 until a success has been recorded.
      put("lastSuccessAt", p.getLong("lastSuccessAt", 0L).toDouble())
      put("missingImages", job?.missingImages ?: p.getInt("missingImages", 0))
      put("percent", job?.percent ?: 0)
    }
  }

  // A stored "packing" phase with no active job means the previous run was interrupted.
  private fun recover(context: Context) {
    if (active != null) return
    val p = prefs(context)
    if (p.getString("phase", "") != "packing") return
    storage(context).deleteRecursively()
    p.edit()
      .putString("phase", "failed")
      .putString("error", "上次备份已中断，请重新备份")
      .apply()
  }
}
