/*
 * Stand-in for Firebase messaging's service (a push service: not rebuilt). Its start command plays
 * the push service's part: an intent with the action NEW_TOKEN hands its "token" extra to
 * onNewToken; any other intent is a pushed message whose data are the intent's string extras.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION_NEW_TOKEN) {
            intent.getStringExtra("token")?.let { onNewToken(it) }
        } else {
            val data = extras?.keySet().orEmpty().mapNotNull { k -> extras?.getString(k)?.let { k to it } }.toMap()
            onMessageReceived(RemoteMessage(data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
