/*
 * A device token plus a Long timestamp, stored under fcmtokens.
 */
package com.pelsabex.klgandroid.data

data class FcmTokenData(val token: String, val timestamp: Long)
