// Stand-in for Firebase Remote Config (a server): the in-memory values stand for the console's
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object FirebaseRemoteConfig {
    val values = mutableMapOf<String, String>()

    /**
     * Completes at once with true; nothing is fetched.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    fun getString(key: String) = values[key] ?: ""
}
