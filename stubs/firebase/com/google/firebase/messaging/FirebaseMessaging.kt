/*
 * Stand-in for Firebase messaging's entry point (not served by any registry here): only what the app
 * calls. The push token is made at random once and kept, and handed on through a real Task.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    private val pushToken: String by lazy {
        ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }

    val token: Task<String> get() = Tasks.forResult(pushToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
