/*
 * Hashes the string's UTF-8 bytes with SHA-256, giving 64 lowercase hex digits.
 */
package com.pelsabex.klgandroid.utils

import java.security.MessageDigest

fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
