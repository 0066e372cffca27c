/*
 * Shows the playback control notification for the shared controller's running track each time an
 * activity built on this class resumes.
 */
package com.obvizo.torahboxmusic.features.mainactivity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvizo.torahboxmusic.application.extensions.displayControlNotification
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController

open class BaseActivity: AppCompatActivity() {
    private val globalController by Resolving(GlobalController::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Any of these three values being null ends the method early, so no notification appears.
        val runningMusic = globalController.runningMusic.value ?: return
        val isPlayingMusic = globalController.isPlayingMusic.value ?: return
        val isLoadingMusic = globalController.isLoadingMusic.value ?: return

        // Only the track and the playing flag are passed.
        displayControlNotification(runningMusic, isPlayingMusic)
    }
}
