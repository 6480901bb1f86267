/*
 * Robolectric checks of app start-up: one resolves the manifest's launcher intent, runs that
 * activity through setup and reads the URL its web view loaded; the other polls WorkManager until
 * every run of the worker that PelsaBexApp.onCreate enqueues has succeeded.
 */
package com.pelsabex.klgandroid

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelsabex.klgandroid.workers.PelsabexWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /** The README's start: the manifest's application and its MAIN/LAUNCHER activity, as Android starts them. */
    @Test
    fun launcherOpensPortalHome() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the launcher component is not an Activity.
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val url = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        println("${app.javaClass.simpleName} started ${screen.simpleName}, its web view loads $url")
        assertEquals("https://portal.example/priority/home", url)
    }

    @Test
    fun backgroundJobSucceedsOnceTheAppStarts() {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // WorkManager is one per process here, so it also holds the work of earlier tests' app starts
        fun states() = workManager.getWorkInfosByTag(PelsabexWorker::class.java.name).get().map { it.state }.distinct()
        // One hundred rounds of idling the main looper and sleeping 50 ms allow roughly five
        // seconds.
        repeat(100) {
            // After distinct, only a list holding SUCCEEDED alone passes; any run still queued,
            // running or failed adds a state and keeps the loop polling.
            if (states() == listOf(WorkInfo.State.SUCCEEDED)) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states())
    }
}
