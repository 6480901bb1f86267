/*
 * Sets up process-wide state at app start: onCreate wraps the app's private preferences file in
 * the shared Prefs holder, then enqueues one PelsabexWorker run. Prefs is a lateinit field, so
 * reading it before onCreate throws; pull and push choose string or boolean storage by the
 * argument's type.
 */
package com.pelsabex.klgandroid

import android.app.Application
import android.content.SharedPreferences
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelsabex.klgandroid.workers.PelsabexWorker

class PelsaBexApp : Application(), Configuration.Provider {

    companion object {
        lateinit var prefs: Prefs
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(getSharedPreferences(packageName, MODE_PRIVATE))
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(PelsabexWorker::class.java))
    }

    /**
     * WorkManager uses this default configuration when it initializes on demand.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    class Prefs(private val preferences: SharedPreferences) {
        fun pull(key: String, default: String): String = preferences.getString(key, default) ?: default
        fun pull(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)
        fun push(key: String, value: String?) = preferences.edit().putString(key, value).apply()
        fun push(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }
}
