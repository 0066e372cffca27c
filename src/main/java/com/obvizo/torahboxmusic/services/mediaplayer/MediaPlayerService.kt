/*
 * Plays one track URL at a time on the player held by MediaPlayerManager, and reports loading,
 * playing and end events through handlers stored on that same manager. playMusic sets the media
 * item, raises the manager's isPreparing flag and prepares the player. The service registers
 * itself as the player's listener in onCreate, starts playback on the first READY and calls the
 * end handler on ENDED. togglePlaying, seekMusicTo and the looping setter all work on the same
 * shared player, flag and countdown.
 */
package com.obvizo.torahboxmusic.services.mediaplayer

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.models.music.Music
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class MediaPlayerService : Service(), Player.EventListener {

    /**
     * The player, handlers, looping flag and countdown all live on this manager, so every getter
     * and setter below reads or writes its state.
     */
    private val playerManager: MediaPlayerManager by Resolving(MediaPlayerManager::class.java)
    val remainingTime: MutableLiveData<Triple<String, Long, Long>>
        get() = playerManager.remainingTime
    /**
     * This is read live from the player in milliseconds. Until a track is prepared it holds the
     * player's unset marker, not a length.
     */
    val currentTotalDuration
        get() = playerManager.mediaPlayer.duration

    /**
     * This is null until the first playMusic call, so that first call always loads its track.
     */
    private var currentSoundURL: String? = null

    /**
     * These getters read through on each access, so a handler set after onCreate is still the one
     * invoked.
     */
    private val playingStateDidChangeHandler
        get() = playerManager.playingStateDidChangeHandler
    private val loadingStateDidChangeHandler
        get() = playerManager.loadingStateDidChangeHandler
    private val musicDidEndHandler
        get() = playerManager.musicDidEndHandler

    companion object {
        fun start(context: Context) {
            // The context must be an Activity, or the cast throws before the service starts.
            val intent = Intent(context as Activity, MediaPlayerService::class.java)
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context as Activity, MediaPlayerService::class.java)
            context.stopService(intent)
        }
    }

    fun isLooping() = playerManager.isLooping

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        setListeners()
    }

    /**
     * Only the first change into READY after a prepare starts playback and clears the loop flag,
     * so a seek's return to READY leaves a pause as it is; every one restarts the countdown.
     */
    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)

        when (state) {
            Player.STATE_READY -> {
                if (playerManager.isPreparing) startReadyMusic() else playerManager.getCheckRemainingTime().start()
                // isPreparing is cleared only after the branch has read it.
                playerManager.isPreparing = false
            }
            Player.STATE_ENDED -> {
                musicDidEndHandler?.invoke()
            }
        }
    }

    fun playMusic(music: Music) {
        // The same track is only reloaded when it is being looped
        if (currentSoundURL != music.mp3URL || isLooping().value != false) {
            currentSoundURL = music.mp3URL
            loadingStateDidChangeHandler?.invoke(true)
            notifyUpdatedState()

            val mediaItem: MediaItem = MediaItem.fromUri(music.mp3URL)
            playerManager.mediaPlayer.setMediaItem(mediaItem)
            // The flag is set before prepare() so that the READY this prepare causes is the one
            // that starts playback.
            playerManager.isPreparing = true
            playerManager.mediaPlayer.prepare()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)

        // Each transition rewinds to position 0, so a newly set item starts from its beginning.
        seekMusicTo(0)
    }

    private fun setListeners() {
        playerManager.mediaPlayer.addListener(this)
    }

    private fun startReadyMusic() {
        loadingStateDidChangeHandler?.invoke(false)
        playerManager.mediaPlayer.play()

        notifyUpdatedState()
        // Looping is reset once playback starts, so a repeat playMusic of the same URL is skipped
        // unless looping is set again.
        isLooping(false)
        playerManager.getCheckRemainingTime().start()
    }

    fun seekMusicTo(progress: Long) {
        playerManager.mediaPlayer.seekTo(progress)
    }

    fun isLooping(isLooping: Boolean) {
        // LiveData.setValue must run on the main thread.
        isLooping().value = isLooping
    }

    fun setMusicDidEndHandler(handler: (() -> Unit)) {
        playerManager.musicDidEndHandler = handler
    }

    fun setPlayingStateDidChangeHandler(handler: (Boolean) -> Unit) {
        playerManager.playingStateDidChangeHandler = handler
    }

    fun setLoadingStateDidChangeHandler(handler: (Boolean) -> Unit) {
        playerManager.loadingStateDidChangeHandler = handler
    }

    fun togglePlaying() {
        // The player's own isPlaying picks the branch, so the countdown is cancelled on pause and
        // restarted on play.
        if (playerManager.mediaPlayer.isPlaying) {
            playerManager.mediaPlayer.pause()
            playerManager.getCheckRemainingTime().cancel()
        } else {
            playerManager.mediaPlayer.play()
            playerManager.getCheckRemainingTime().start()
        }
        notifyUpdatedState()
    }

    private fun notifyUpdatedState() {
        playingStateDidChangeHandler?.invoke(playerManager.mediaPlayer.isPlaying)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This clears every notification the app posted when its task is swiped away, but leaves
        // the player untouched.
        manager.cancelAll()
    }
}
