/*
 * Wraps one ExoPlayer built on the application context and reports its state to the UI. The
 * handler properties and isPreparing are plain fields that other code sets and reads.
 * getCheckRemainingTime publishes position and duration into remainingTime once per second while
 * the player plays.
 */
package com.obvizo.torahboxmusic.services.mediaplayer

import androidx.lifecycle.MutableLiveData
import com.obvizo.torahboxmusic.application.App
import com.obvizo.torahboxmusic.application.constants.Localizations
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.application.extensions.toFormattedTime
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediaPlayerManager {

    val mediaPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(App.context).build()
    var playingStateDidChangeHandler: ((Boolean) -> Unit)? = null
    var loadingStateDidChangeHandler: ((Boolean) -> Unit)? = null
    var musicDidEndHandler: (() -> Unit)? = null
    val isLooping = MutableLiveData(false)
    // Set by each prepare until the player first reaches READY.
    var isPreparing = false

    // Remaining Time title, current progress, total progress
    val remainingTime: MutableLiveData<Triple<String, Long, Long>> = MutableLiveData(
        Triple(
            String.format(
                Localizations.remainingFormattedTime,
                0L.toFormattedTime(),
                0L.toFormattedTime()
            ),
            0L, 0L)
    )

    /**
     * isPlaying is checked before each tick, so the loop ends when playback pauses or stops and
     * must be started again after resuming. The returned Job lets the caller cancel it sooner.
     */
    fun getCheckRemainingTime(): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            while(mediaPlayer.isPlaying) {
                val currentProgress = mediaPlayer.currentPosition
                val totalProgress = mediaPlayer.duration
                val remainingTimeString = String.format(
                    Localizations.remainingFormattedTime,
                    currentProgress.toFormattedTime(),
                    totalProgress.toFormattedTime()
                )

                // The raw millisecond values travel with the text: at 65000 of 180000 ms, both
                // numbers can drive a seek bar.
                remainingTime.value = Triple(remainingTimeString, currentProgress,
                    totalProgress)

                // Waiting one second between ticks sets the update rate.
                delay(1000)
            }
        }
    }
}
