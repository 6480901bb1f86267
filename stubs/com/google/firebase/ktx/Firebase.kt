// Stand-in for Firebase's SDK (not served by a reachable registry): the entry point of its extensions
package com.google.firebase.ktx

object Firebase
