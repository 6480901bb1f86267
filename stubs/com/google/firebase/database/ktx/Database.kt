// Stand-in for Firebase's SDK: Firebase.database
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database get() = FirebaseDatabase
