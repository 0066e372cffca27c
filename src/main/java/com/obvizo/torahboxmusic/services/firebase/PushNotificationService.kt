/*
 * Receives FCM token refreshes and posts each new token through ObserverCenter, where
 * BackgroundTasks sends it to the server.
 */
package com.obvizo.torahboxmusic.services.firebase

import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.google.firebase.messaging.FirebaseMessagingService

class PushNotificationService: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ObserverCenter.newFCMTokenDidHandle.postNotification(token)
    }
}
