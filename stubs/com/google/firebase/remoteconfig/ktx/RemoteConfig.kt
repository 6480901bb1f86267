// Stand-in for Firebase's SDK: Firebase.remoteConfig
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig get() = FirebaseRemoteConfig
