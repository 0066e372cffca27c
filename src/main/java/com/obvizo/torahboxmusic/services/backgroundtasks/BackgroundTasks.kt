/*
 * Forwards two app-wide events to the server: each new FCM token goes through updateUserToken and
 * each played music's id through sendLog, both for the user stored in PrefsHelper. The observers
 * are attached in the constructor, so creating the object starts the forwarding.
 */
package com.obvizo.torahboxmusic.services.backgroundtasks

import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.services.networking.TorahBoxService
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackgroundTasks(private val networking: TorahBoxService) {

    init {
        setObservers()
    }

    fun runRequiredTasks() {

    }

    private fun setObservers() {
        observeForNewFCMToken()
        observeForSendingLog()
    }

    private fun observeForNewFCMToken() {
        ObserverCenter.newFCMTokenDidHandle.observeForever { token ->
            val user = PrefsHelper.user ?: return@observeForever
            // Each event gets its own main-thread scope, and runCatching keeps a failure from
            // reaching the observer.
            CoroutineScope(Dispatchers.Main).launch {
                // A failed request is dropped; nothing retries it.
                runCatching { networking.updateUserToken("music", "YOUR_APP_KEY", user.id, user.key, token) }
            }
        }
    }

    private fun observeForSendingLog() {
        ObserverCenter.sendMusicLog.observeForever { music ->
            val user = PrefsHelper.user ?: return@observeForever
            CoroutineScope(Dispatchers.Main).launch {
                // Failures are discarded here too, so that log entry is lost.
                runCatching { networking.sendLog(user.id, music.id) }
            }
        }
    }
}
