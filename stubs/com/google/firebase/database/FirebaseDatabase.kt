// Stand-in for the Firebase Realtime Database (a server): values set at a path are kept in memory
package com.google.firebase.database

object FirebaseDatabase {
    val values = mutableMapOf<String, Any?>()
    val reference get() = DatabaseReference("")
}

class DatabaseReference(private val path: String) {
    fun child(name: String) = DatabaseReference(if (path.isEmpty()) name else "$path/$name")

    /**
     * Unlike Firebase's setValue, returns no Task.
     */
    fun setValue(value: Any?) {
        FirebaseDatabase.values[path] = value
    }
}
