/*
 * Runs the app end to end under Robolectric and prints what it shows. It launches the package's
 * launcher activity, then publishes two reminders to a placed widget and prints its visible lines.
 * Last, it backs up a snapshot and images to a local HTTPS server and prints the job status and
 * the uploaded zip's entries. The backup steps run in the order the backup tests use: beginBackup,
 * the service start, appendSnapshot, uploadBackup, then waiting until BackupState has no active
 * job.
 */
package app.pellefen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.pellefen.backup.BackupService
import app.pellefen.backup.BackupState
import app.pellefen.backup.LocalHttps
import app.pellefen.backup.RemoteBackupModule
import app.pellefen.widget.ReminderWidgetModule
import app.pellefen.widget.ReminderWidgetProvider
import com.facebook.react.ReactActivity
import expo.modules.kotlin.AppContext
import java.io.File
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: `mvn -q test -Dtest=AppExample` launches the app as the launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The activity is found from the package's launch intent rather than named, so the class
    // started is whatever the package declares as its launcher; the !! stops the run if there is
    // none.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    // setup drives the activity through create, start and resume; the cast expects a ReactActivity
    // so its delegate's component name can be printed.
    val activity = Robolectric.buildActivity(launcher, launch).setup().get() as ReactActivity
    println("launched ${activity.javaClass.name} (${activity.title}), hosting the JS component \"${activity.reactActivityDelegate.mainComponentName}\"")

    // The JS side publishes two reminders; a widget placed on the home screen shows them.
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val widget = widgets.createWidget(ReminderWidgetProvider::class.java, R.layout.reminder_widget)
    ReminderWidgetModule().apply { appContext = AppContext(app) }.call("publish",
      """[{"id":"a","name":"牛奶","location":"冰箱","status":"明天过期","expiry":true},""" +
        """{"id":"b","name":"电池","location":"抽屉","status":"剩 2 节","expiry":false}]""")
    val lines = widgets.getViewFor(widget) as ViewGroup
    println("reminder widget:")
    for (i in 0 until lines.childCount) {
      val line = lines.getChildAt(i) as TextView
      // Hidden lines, such as the empty line once rows exist and the unused third row, are not
      // printed.
      if (line.visibility == View.VISIBLE) println("  ${line.text}")
    }

    // The JS side backs up a small snapshot and two images, one of them absent, to a local HTTPS server.
    val server = LocalHttps.server().apply { enqueue(MockResponse()) }
    val images = File(app.cacheDir, "images").apply { mkdirs() }
    // Only the first of the two asset ids gets a file, so the backup has one missing image.
    File(images, "${"a".repeat(64)}.jpg").writeBytes(ByteArray(2048))
    val backup = RemoteBackupModule().apply { appContext = AppContext(app) }
    val job = backup.call("beginBackup", "wubu-backup-2026-12-16-120000.zip", "2026-12-16", false)
    // The system's part: it builds the service from the intent that beginBackup started.
    Robolectric.buildService(BackupService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    backup.call("appendSnapshot", job, """{"items":[{"name":"牛奶","location":"冰箱"}]}""", 1e6)
    backup.call("uploadBackup", job, mapOf(
      "url" to server.url("/backups/latest.zip").toString(), "headers" to mapOf("Authorization" to "Bearer example"),
      "assetDirectory" to Uri.fromFile(images).toString(), "assetIds" to listOf("a".repeat(64), "b".repeat(64)),
      "maxAssetBytes" to 1e6, "maxTotalBytes" to 1e7, "maxZipBytes" to 1e7
    ))
    // The worker ends the job by posting to the main looper, so the loop keeps idling that looper
    // until BackupState has no active job.
    while (BackupState.active != null) {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
    println("backup status: ${backup.call("getStatus")}")
    val request = server.takeRequest()
    println("server received ${request.method} ${request.path}:")
    ZipInputStream(request.body.inputStream()).use { zip ->
      generateSequence { zip.nextEntry }.forEach { println("  ${it.name} (${zip.readBytes().size} bytes)") }
    }
    server.shutdown()
  }
}
