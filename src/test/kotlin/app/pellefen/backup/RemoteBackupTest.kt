/*
 * Tests RemoteBackupModule against a local HTTPS MockWebServer under Robolectric, driving each job
 * as the JS side and the system would: beginBackup, then starting BackupService from the intent it
 * queued, then appendSnapshot chunks, then uploadBackup. The worker ends a job by posting to the
 * main looper, so awaitEnd idles that looper until BackupState has no active job and then reads
 * getStatus. BackupState outlives a single test, so tearDown finishes any job still open.
 */
package app.pellefen.backup

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import expo.modules.kotlin.AppContext
import java.io.File
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteBackupTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backup = RemoteBackupModule().apply { appContext = AppContext(app) }
  private val server = LocalHttps.server()
  private val images = File(app.cacheDir, "images").apply { mkdirs() }
  /**
   * Image ids are 64 characters long; only present is ever given a file, so absent counts as a
   * missing image in every upload.
   */
  private val present = "a".repeat(64)
  private val absent = "b".repeat(64)

  @After
  fun tearDown() {
    // A job the test left open is ended so the next test finds the slot free.
    BackupState.active?.let { BackupState.finish(app, it, "test ended") }
    server.shutdown()
  }

  private fun begin(automatic: Boolean = false) =
    backup.call("beginBackup", "wubu-backup-2026-12-16-120000.zip", "2026-12-16", automatic) as String?

  // The system's part: it builds the service from the intent that beginBackup started.
  private fun startService() =
    Robolectric.buildService(BackupService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  /**
   * Limits are passed as Doubles because JS numbers arrive that way; fromJs turns a number into an
   * Int only when the declared type is Int.
   */
  private fun upload(job: String, url: String = server.url("/backup.zip").toString(), maxAssetBytes: Double = 1e6) =
    backup.call("uploadBackup", job, mapOf(
      "url" to url, "headers" to mapOf("Authorization" to "Bearer key"),
      "assetDirectory" to Uri.fromFile(images).toString(), "assetIds" to listOf(present, absent),
      "maxAssetBytes" to maxAssetBytes, "maxTotalBytes" to 1e6, "maxZipBytes" to 1e6
    ))

  private fun status() = backup.call("getStatus") as Map<*, *>

  // The worker posts the job's end to the main looper.
  private fun awaitEnd(): Map<*, *> {
    val deadline = System.currentTimeMillis() + 30_000
    // The wait gives up after 30 seconds, so a job that never ends fails the asserts instead of
    // hanging the run.
    while (BackupState.active != null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
    return status()
  }

  /** Runs one backup with a snapshot and the present image; returns the ended status. */
  private fun run(url: String = server.url("/backup.zip").toString(), maxAssetBytes: Double = 1e6): Map<*, *> {
    // The present image is 1000 bytes, so maxAssetBytes = 999.0 puts it one byte over the limit.
    File(images, "$present.jpg").writeBytes(ByteArray(1000) { it.toByte() })
    val job = begin()!!
    startService()
    backup.call("appendSnapshot", job, """{"items":[]}""", 1e6)
    upload(job, url, maxAssetBytes)
    return awaitEnd()
  }

  private fun entries(request: RecordedRequest) = ZipInputStream(request.body.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
  }

  @Test
  fun aWholeRunUploadsTheZipAndEndsInSuccess() {
    server.enqueue(MockResponse())
    File(images, "$present.jpg").writeBytes(ByteArray(3000) { it.toByte() })
    val job = begin()!!
    startService()
    // The snapshot arrives in two chunks that are not valid JSON on their own; the zip's
    // backup.json must be exactly their concatenation.
    backup.call("appendSnapshot", job, """{"items":[""", 1e6)
    backup.call("appendSnapshot", job, """{"name":"牛奶"}]}""", 1e6)
    upload(job)
    val status = awaitEnd()
    val request = server.takeRequest()
    assertEquals("PUT", request.method)
    assertEquals("application/zip", request.getHeader("Content-Type"))
    assertEquals("Bearer key", request.getHeader("Authorization"))
    val entries = entries(request)
    assertEquals(setOf("backup.json", "images/$present.jpg"), entries.keys)
    assertEquals("""{"items":[{"name":"牛奶"}]}""", String(entries.getValue("backup.json")))
    assertEquals(3000, entries.getValue("images/$present.jpg").size)
    assertEquals("success", status["phase"])
    // Of the two asset ids, absent has no file, so exactly one image is missing.
    assertEquals(1, status["missingImages"])
    assertEquals(job, status["lastSuccessFilename"])
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    assertEquals("已备份，1 张本机图片缺失", notification.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun beginBackupRefusesASecondJobAUsedAutomaticDayAndABadFilename() {
    val job = begin(automatic = true)!!
    assertNull(begin())
    // After the automatic job ends, a second automatic begin for the same day is still refused,
    // while a filename containing a path is rejected with an exception.
    BackupState.finish(app, BackupState.find(job)!!, "ended")
    assertNull(begin(automatic = true))
    assertThrows(IllegalArgumentException::class.java) {
      backup.call("beginBackup", "../backup.zip", "2026-12-16", false)
    }
  }

  @Test
  fun appendSnapshotRejectsAChunkPastMaxSizeAndAnUnknownJob() {
    val job = begin()!!
    // With a max of 4, the 2-character chunk fits, but 3 more characters would bring the total to
    // 5, one past the limit, so that chunk is refused.
    backup.call("appendSnapshot", job, "{}", 4.0)
    val tooBig = assertThrows(BackupFailure::class.java) { backup.call("appendSnapshot", job, "[]]", 4.0) }
    assertEquals("备份数据超过可恢复的大小上限", tooBig.message)
    val unknown = assertThrows(BackupFailure::class.java) { backup.call("appendSnapshot", "nope.zip", "{}", 4.0) }
    assertEquals("备份已中断，请重试", unknown.message)
  }

  @Test
  fun uploadFailuresEndTheJobWithTheirMessages() {
    // Three jobs run in turn, each ending before the next begins; only the 401 case enqueues a
    // server response.
    assertEquals("备份需要 HTTPS 地址", run(url = "http://localhost/backup.zip")["error"])
    server.enqueue(MockResponse().setResponseCode(401))
    assertEquals("远端拒绝上传（HTTP 401），请检查备份凭据和写入权限", run()["error"])
    assertEquals("备份图片超过可恢复的大小上限", run(maxAssetBytes = 999.0)["error"])
  }

  @Test
  fun aServerErrorIsRetriedOnce() {
    // A 503 followed by a 200 ends in success with exactly two requests, which means one retry.
    server.enqueue(MockResponse().setResponseCode(503))
    server.enqueue(MockResponse())
    assertEquals("success", run()["phase"])
    assertEquals(2, server.requestCount)
  }

  @Test
  fun failBackupEndsTheJobWithTheGivenMessage() {
    val job = begin()!!
    startService()
    backup.call("failBackup", job, "无法读取物品数据")
    val status = awaitEnd()
    assertEquals("failed", status["phase"])
    assertEquals("无法读取物品数据", status["error"])
  }

  @Test
  fun aJobLeftPackingByADeadProcessReadsAsInterrupted() {
    // Only the stored phase is set, with no active job, so getStatus must report the job left
    // packing as interrupted.
    app.getSharedPreferences("wubu.remote-backup", 0).edit().putString("phase", "packing").commit()
    val status = status()
    assertEquals("failed", status["phase"])
    assertEquals("上次备份已中断，请重新备份", status["error"])
  }

  @Test
  fun stoppingTheServiceEndsTheJobAsInterrupted() {
    begin()!!
    // Destroying the started service, with no snapshot or upload, must end the job with the
    // interrupted message.
    startService().destroy()
    assertEquals("后台备份已中断，请重试", awaitEnd()["error"])
  }
}
