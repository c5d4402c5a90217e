/*
 * Exposes a backup workflow to JavaScript as an Expo module. A job is reserved and BackupService
 * started, the snapshot is then appended chunk by chunk, and the job ends when uploadBackup or
 * failBackup settles its upload handle. The context getter throws when no React context is
 * attached.
 */
package app.pellefen.backup

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException

class RemoteBackupModule : Module() {
  private val context: Context get() = checkNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("WubuRemoteBackup")

    AsyncFunction("beginBackup") { filename: String, day: String, automatic: Boolean ->
      val job = BackupState.reserve(context, filename, day, automatic) ?: return@AsyncFunction null
      val serviceIntent = Intent(context, BackupService::class.java)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent)
        else context.startService(serviceIntent)
      } catch (error: RuntimeException) {
        // If the service cannot start, the job is finished with a message, but the filename is
        // still returned.
        BackupState.finish(context, job, "无法启动后台备份，请在应用打开时重试")
      }
      job.filename
    }

    AsyncFunction("appendSnapshot") { jobId: String, chunk: String, maxSize: Int ->
      val job = BackupState.find(jobId) ?: throw BackupFailure("备份已中断，请重试")
      synchronized(job) {
        if (job.upload.isDone) throw BackupFailure("备份已中断，请重试")
        // Size is counted in UTF-8 bytes: with 900 stored and maxSize 1000, a 101-byte chunk is
        // refused.
        val bytes = chunk.toByteArray(Charsets.UTF_8)
        // Reject chunks that would push the snapshot past the restorable size limit
        if (job.snapshot.length() + bytes.size > maxSize) throw BackupFailure("备份数据超过可恢复的大小上限")
        try {
          job.snapshot.appendBytes(bytes)
        } catch (_: IOException) {
          throw BackupFailure("无法保存备份，请检查设备存储空间")
        }
      }
    }

    AsyncFunction("uploadBackup") { jobId: String, options: BackupUploadOptions ->
      BackupState.find(jobId)?.upload?.complete(options)
      Unit
    }

    AsyncFunction("failBackup") { jobId: String, message: String ->
      BackupState.find(jobId)?.upload?.completeExceptionally(BackupFailure(message))
      Unit
    }

    AsyncFunction("getStatus") {
      BackupState.status(context)
    }
  }
}
