/*
 * Packs a JSON snapshot and the JPEG images it references into a zip, then uploads it with an
 * HTTPS PUT from a foreground dataSync service. onStartCommand adopts the active job from
 * BackupState, enters the foreground and hands the work to a single worker thread. On that thread,
 * runBackup waits for upload options, calls pack and then upload, and posts the outcome back to
 * the main thread. The stopped flag and currentCall are shared between the worker and the
 * main-thread callbacks, so onTimeout and onDestroy can abort packing, cancel the request and end
 * the retries. Progress flows from the request body through updateProgress into the job's fields
 * and a single ongoing notification.
 */
package app.pellefen.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Runs one bounded remote backup upload in a foreground dataSync service. */
class BackupService : Service() {
    /**
     * A single thread runs backups one after another, never concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var stopped = false
    /**
     * Published so the main thread can cancel the in-flight request from onTimeout or onDestroy.
     */
    @Volatile private var currentCall: Call? = null
    /**
     * With redirects off, a 3xx response reaches httpFailure as an error. Built-in retries are off
     * because upload makes its own three attempts, and callTimeout caps each whole attempt at 15
     * minutes.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    private var job: BackupJob? = null
    private val notifications get() = getSystemService(NotificationManager::class.java)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val active = BackupState.active
        if (active == null) { stopSelf(startId); return START_NOT_STICKY }
        // A repeated start for a job already adopted is ignored, so the job runs only once.
        if (job === active) return START_NOT_STICKY
        job = active
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(NotificationChannel(CHANNEL, "远端备份", NotificationManager.IMPORTANCE_LOW))
            }
            val progress = notification("正在打包备份…", -1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, progress, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, progress)
            }
        } catch (_: RuntimeException) {
            // If the channel or foreground start throws, the job is finished with an error before
            // any work is queued.
            BackupState.finish(applicationContext, active, "无法启动后台备份，请重新打开屋簿后重试")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        worker.execute { runBackup(active, startId) }
        return START_NOT_STICKY
    }

    private fun runBackup(job: BackupJob, startId: Int) {
        // This starts as the generic interruption text and becomes null only on success. Any path
        // that neither succeeds nor overrides it, such as a rejected asset id or a stopped
        // service, reports interruption.
        var message: String? = "后台备份已中断，请重试"
        try {
            val options = job.upload.get(90, TimeUnit.SECONDS)!!
            upload(job, pack(job, options), options)
            message = null
        } catch (error: BackupFailure) {
            message = error.message
        } catch (error: ExecutionException) {
            // When the options future completes exceptionally, the cause's text is used if it is a
            // BackupFailure; otherwise a read-error text is used.
            message = (error.cause as? BackupFailure)?.message ?: "无法读取本机备份数据，请重试"
        } catch (_: TimeoutException) {
            message = "读取本机备份数据超时，请重试"
        } catch (_: IOException) {
            // An IOException after a stop is expected, so the interruption message is kept instead
            // of blaming storage.
            if (!stopped) message = "无法生成备份文件，请检查设备存储空间"
        } catch (_: Exception) {
        }
        // Teardown runs on the main thread, where the lifecycle callbacks also run. The final text
        // is the error if there is one, else a missing-image count, else completion.
        Handler(mainLooper).post {
            stopForeground(STOP_FOREGROUND_REMOVE)
            BackupState.finish(applicationContext, job, message)
            showNotification(message ?: if (job.missingImages > 0) "已备份，${job.missingImages} 张本机图片缺失" else "备份完成", finished = true, failed = message != null)
            stopSelf(startId)
        }
    }

    private fun pack(job: BackupJob, options: BackupUploadOptions): File {
        val output = File(job.directory, job.filename)
        // A URI without a path gives an empty root, and every image is then counted as missing.
        val assetRoot = Uri.parse(options.assetDirectory).path.orEmpty()
        val assetPattern = Regex("[0-9a-f]{64}")
        if (!job.snapshot.isFile) {
            throw BackupFailure("无法读取本机备份数据，请重试")
        }
        // totalBytes starts at the snapshot's size, so maxTotalBytes covers JSON plus images,
        // while zipBytes counts image bytes only.
        var totalBytes = job.snapshot.length()
        var zipBytes = 0L
        ZipOutputStream(output.outputStream().buffered()).use { zip ->
            zip.setLevel(6)
            addEntry(zip, job.snapshot, "backup.json")
            // JPEG data gains little from deflate, so images are stored uncompressed after the
            // compressed JSON.
            zip.setLevel(Deflater.NO_COMPRESSION)
            for (assetId in options.assetIds) {
                if (stopped) throw InterruptedIOException()
                // A 64-hex-digit id cannot hold path separators, so the file stays inside
                // assetRoot.
                require(assetPattern.matches(assetId))
                val source = File(assetRoot, "$assetId.jpg")
                val bytes = source.length()
                if (assetRoot.isEmpty() || !source.isFile || bytes <= 0L) {
                    job.missingImages++; continue
                }
                totalBytes += bytes
                zipBytes += bytes
                // Limits are checked before each image is written. For example, with maxZipBytes
                // 100 and images of 60 and 40 bytes, the second brings zipBytes to 100 and fails.
                if (bytes > options.maxAssetBytes ||
                    totalBytes > options.maxTotalBytes ||
                    zipBytes >= options.maxZipBytes
                ) throw BackupFailure("备份图片超过可恢复的大小上限")
                addEntry(zip, source, "images/$assetId.jpg")
            }
        }
        // This final check also counts the compressed JSON and zip headers, which zipBytes leaves
        // out.
        if (output.length() > options.maxZipBytes) throw BackupFailure("备份压缩包超过可恢复的大小上限（50 MB）")
        return output
    }

    private fun addEntry(zip: ZipOutputStream, file: File, name: String) {
        zip.putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    private fun upload(job: BackupJob, file: File, options: BackupUploadOptions) {
        val length = file.length()
        val body = object : RequestBody() {
            override fun contentType() = "application/zip".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                file.source().use { source ->
                    var uploaded = 0L
                    while (uploaded < length) {
                        // Reads up to 64 KiB straight into the sink's buffer. emitCompleteSegments
                        // then pushes full segments to the network, so progress follows bytes
                        // actually handed off.
                        val read = source.read(sink.buffer, 64 * 1024L)
                        if (read < 0L) throw IOException("Unexpected end of backup")
                        sink.emitCompleteSegments()
                        uploaded += read
                        // For example, 65,536 of 1,000,000 bytes gives 6.
                        val progress = (uploaded * 100 / length).toInt()
                        if (progress != job.percent) updateProgress(job, progress)
                    }
                }
            }
        }
        // Each option header is applied in turn, and header() replaces any earlier value with the
        // same name.
        val request = options.headers.entries.fold(Request.Builder().url(options.url).put(body)) { builder, (name, value) -> builder.header(name, value) }.build()
        if (!request.url.isHttps) throw BackupFailure("备份需要 HTTPS 地址")
        repeat(3) { attempt ->
            if (stopped) throw InterruptedIOException()
            // Each attempt restarts the progress at 0, because the body is written again from the
            // start.
            updateProgress(job, 0)
            val call = client.newCall(request)
            currentCall = call
            try {
                call.execute().use { response ->
                    if (response.isSuccessful) return
                    val status = response.code
                    // Only timeouts, rate limits and server errors are retried, and never on the last attempt
                    if (status != 408 && status != 429 && status !in 500..599 || attempt == 2) {
                        throw BackupFailure(httpFailure(status))
                    }
                }
            } catch (_: IOException) {
                if (stopped) throw InterruptedIOException()
                if (attempt == 2) throw BackupFailure("上传连接中断，请检查网络后重试")
            } finally {
                currentCall = null
            }
            // This is reached only after a retryable failure on attempt 0 or 1, which waits 2
            // seconds and then 8 seconds. Attempt 2 always throws first.
            job.phase = "retrying"
            showNotification("连接中断，正在重试…", -1)
            Thread.sleep(if (attempt == 0) 2_000 else 8_000)
        }
    }

    private fun httpFailure(code: Int) = when (code) {
        in 300..399 -> "备份地址发生跳转（HTTP $code），请填写最终目录地址"
        401, 403 -> "远端拒绝上传（HTTP $code），请检查备份凭据和写入权限"
        404, 409 -> "远端备份目录不可用（HTTP $code），请检查目录或存储桶"
        else -> "远端备份失败（HTTP $code），请检查远端服务后重试"
    }

    private fun updateProgress(job: BackupJob, percent: Int) {
        job.phase = "uploading"; job.percent = percent
        // Notifies only on even percents. For example, 7 updates the job but not the notification.
        if (percent % 2 == 0 || percent == 100) showNotification("正在上传 $percent%", percent)
    }

    private fun showNotification(text: String, progress: Int? = null, finished: Boolean = false, failed: Boolean = false) {
        // A SecurityException from posting is swallowed, so a notification failure never aborts
        // the backup.
        try { notifications.notify(NOTIFICATION_ID, notification(text, progress, finished, failed)) } catch (_: SecurityException) {}
    }

    private fun notification(text: String, progress: Int? = null, finished: Boolean = false, failed: Boolean = false) =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)).apply {
            packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
                setContentIntent(PendingIntent.getActivity(this@BackupService, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            }
            setContentTitle("屋簿远端备份").setContentText(text)
            setSmallIcon(when { failed -> android.R.drawable.stat_notify_error; finished -> android.R.drawable.stat_sys_upload_done; else -> android.R.drawable.stat_sys_upload })
            setOnlyAlertOnce(true).setOngoing(!finished).setAutoCancel(finished)
            setVisibility(Notification.VISIBILITY_PRIVATE)
            // -1 shows an indeterminate bar at 0, and null shows no bar.
            if (progress != null) setProgress(100, progress.coerceAtLeast(0), progress < 0)
            if (!finished && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, this shows the foreground notification at once instead
                // of after the system's deferral.
                setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }
        }.build()

    /**
     * The system calls this when the dataSync foreground time allowance runs out. The stopped flag
     * makes the worker's loops and catch blocks end as an interruption.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopped = true
        currentCall?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        stopped = true
        currentCall?.cancel()
        // shutdownNow interrupts the worker, which also breaks out of a retry sleep.
        worker.shutdownNow()
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    private companion object { const val CHANNEL = "remote-backup"; const val NOTIFICATION_ID = 52131 }
}
