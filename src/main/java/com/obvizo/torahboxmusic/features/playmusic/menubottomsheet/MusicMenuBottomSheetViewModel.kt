/*
 * Answers the bottom sheet's questions about a music by checking it against GlobalController's
 * runningMusic and runningPlaylist. It can also add that music to the running playlist or remove
 * it. Music is compared by equals through contains, remove, indexOf and ==.
 */
package com.obvizo.torahboxmusic.features.playmusic.menubottomsheet

import com.obvizo.torahboxmusic.application.extensions.notifyObserver
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.music.Music

class MusicMenuBottomSheetViewModel(val globalController: GlobalController) {

    fun isMusicInSelectedPlaylist(music: Music) = globalController.runningPlaylist.value?.musics?.contains(music) ?: false

    /**
     * The running music is never changed. Any other music is removed if present and appended if
     * not, but only when the list is an ArrayList, and notifyObserver is then called on
     * runningPlaylist.
     */
    fun addOrRemoveMusicFromCurrentQueue(music: Music) {
        if (isMusicRunning(music))
            return

        globalController.runningPlaylist.value?.musics?.let { musics ->
            (musics as? ArrayList<Music>)?.let {
                if (isMusicInSelectedPlaylist(music))
                    it.remove(music)
                else it.add(music)
                globalController.runningPlaylist.notifyObserver()
            }
        }
    }

    fun isMusicRunning(music: Music) = globalController.runningMusic.value == music

    /**
     * Compares the music with the entry after the running one. If the running music is not in the
     * playlist, indexOf gives -1 and the first entry is compared instead. Without a running music
     * or a playlist the result is false.
     */
    fun isNext(music: Music) = globalController.runningMusic.value?.let { runningMusic ->
        globalController.runningPlaylist.value?.musics?.let {
            val index = it.indexOf(runningMusic)
            globalController.runningPlaylist.value?.musics?.getOrNull(index + 1) == music
        }
    } ?: false
}
