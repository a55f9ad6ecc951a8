/* Stand-in for Firebase messaging's pushed message: its data and an optional notification part. */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {

    class Notification(val title: String?, val body: String?)
}
