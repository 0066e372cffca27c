/*
 * Provides the queue operations behind RunningPlaylistActivity, each acting on shared
 * GlobalController state or ObserverCenter.
 */
package com.obvizo.torahboxmusic.features.playmusic.runningplaylist

import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.notifyObserver
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.music.Music

class RunningPlaylistViewModel(val globalController: GlobalController) {

    fun emptyList() {

        // Mutates the playlist's list in place when it is an ArrayList. For example, [A, B, C]
        // with B running becomes [B], and with no running music it becomes []. Any other list type
        // leaves everything untouched and skips notifyObserver.
        val runningListWithoutPreviewsMusics = (globalController.runningPlaylist.value?.musics as? ArrayList<Music>)?.apply {

            // Keep only the element equal to globalController.runningMusic.value
            removeAll { it != globalController.runningMusic.value }
        }

        if (runningListWithoutPreviewsMusics != null) globalController.runningPlaylist.notifyObserver()
    }

    fun replaceSelectedMusicByMusicAt(position: Int) {

        // A position outside the list throws IndexOutOfBoundsException. A null playlist leaves the
        // running music unchanged.
        val selectedMusic = globalController.runningPlaylist.value?.musics?.get(position)

        if (selectedMusic != null) globalController.runningMusic.value = selectedMusic
    }

    fun moveMusicToBeTheNextOne(music: Music) {

        // The list is not reordered here. The music is only posted on ObserverCenter.
        ObserverCenter.moveMusicToBeTheNextOne.postNotification(music)
    }
}
