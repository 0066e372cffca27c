/*
 * Connects a MediaPlayerService to the shared GlobalController for the playback controls. At
 * construction it registers handlers that copy the player's playing and loading states into
 * GlobalController, and an end-of-track handler that either re-emits the running music when
 * looping is on or advances to the next track. Next and previous pick a track by setting
 * runningMusic to a neighbouring entry of runningPlaylist, while playMusic hands a music straight
 * to the service. Toggle and seek calls are dropped while isLoadingMusic is true.
 */
package com.obvizo.torahboxmusic.features.playmusic.controlmusic

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvizo.torahboxmusic.application.extensions.notifyObserver
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerService

class ControlMusicViewModel(
    private val mediaPlayerService: MediaPlayerService,
    val globalController: GlobalController
) : ViewModel() {


    init {
        setup()
    }

    val remainingTime get() = mediaPlayerService.remainingTime

    fun isLooping(): MutableLiveData<Boolean> {
        return mediaPlayerService.isLooping()
    }

    val currentTotalDurationTime: Long get() = mediaPlayerService.currentTotalDuration

    /**
     * This is true only when more than three plays were counted and the user is not logged in: a
     * counter of 4 gives true and a counter of 3 gives false, and addPlayingToCounter is what
     * raises it.
     */
    fun isUserShouldBeLogged(): Boolean = globalController.playedCounter > 3 && !globalController.isUserLogged()

    private fun setup() {
        setupMediaPlayerService()
    }

    private fun setupMediaPlayerService() {
        mediaPlayerService.setPlayingStateDidChangeHandler { state ->
            globalController.isPlayingMusic.value = state
        }

        mediaPlayerService.setLoadingStateDidChangeHandler { state ->
            globalController.isLoadingMusic.value = state
        }

        // When looping, re-emit the running music so it starts again; otherwise move on to the next one
        mediaPlayerService.setMusicDidEndHandler {
            if (mediaPlayerService.isLooping().value == true) {
                globalController.runningMusic.notifyObserver()
            } else {
                playNext()
            }
        }
    }

    fun togglePlayingMusic() {
        // A tap that arrives while a track is loading is ignored and never reaches the player.
        if (globalController.isLoadingMusic.value == true)
            return
        mediaPlayerService.togglePlaying()
    }

    fun seekMusicTo(progress: Long) {
        if (globalController.isLoadingMusic.value == true)
            return
        mediaPlayerService.seekMusicTo(progress)
    }

    fun isLooping(isLooping: Boolean) = mediaPlayerService.isLooping(isLooping)

    /**
     * If the running music is not in the playlist, its index is -1, so index 0 is checked and the
     * first entry becomes runningMusic. At the last entry nothing changes.
     */
    fun playNext() {
        getSelectedMusicIndex()?.let { selectedMusicIndex ->
            if (isNextMusicExistFrom(selectedMusicIndex)) {
                globalController.runningMusic.value = globalController.runningPlaylist.value?.musics?.get(selectedMusicIndex + 1)
            }
        }

    }

    /**
     * At index 0 the check looks at -1 and finds nothing. An index of -1 checks -2, so a music
     * outside the playlist has no previous entry.
     */
    fun playPrevious() {
        getSelectedMusicIndex()?.let { selectedMusicIndex ->
            if (isPreviousMusicExistFrom(selectedMusicIndex)) {
                globalController.runningMusic.value = globalController.runningPlaylist.value?.musics?.get(selectedMusicIndex - 1)
            }
        }
    }

    /**
     * Null when no music is running or there is no playlist; -1 when the playlist lacks it.
     */
    private fun getSelectedMusicIndex(): Int? {
        return globalController.runningMusic.value?.let { selectedMusic ->
            globalController.runningPlaylist.value?.musics?.indexOf(selectedMusic)
        }
    }

    /**
     * getOrNull keeps an out-of-range index from throwing, and an entry counts as present only
     * when it is non-null.
     */
    private fun isNextMusicExistFrom(currentMusicIndex: Int) = globalController.runningPlaylist.value?.musics?.getOrNull(currentMusicIndex + 1) != null

    private fun isPreviousMusicExistFrom(currentMusicIndex: Int) = globalController.runningPlaylist.value?.musics?.getOrNull(currentMusicIndex - 1) != null

    fun addPlayingToCounter() {
        globalController.playedCounter++
    }

    fun playMusic(music: Music) {
        mediaPlayerService.playMusic(music)
    }


}
