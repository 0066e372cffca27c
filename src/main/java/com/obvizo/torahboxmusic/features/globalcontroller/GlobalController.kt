/*
 * Holds app-wide playback state as observable values: categories, the running and selected
 * playlists, the running track and the playing and loading flags. On construction it registers an
 * observer on the selected playlist that posts a notification and, while no playlist is running,
 * makes the selected playlist's first track the running music.
 */
package com.obvizo.torahboxmusic.features.globalcontroller

import androidx.lifecycle.MutableLiveData
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData as tbMutableLiveData
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.Categories
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.user.UserRepository

class GlobalController(val userManager: UserRepository) {

    val categories = MutableLiveData<Categories>()
    val runningPlaylist = MutableLiveData<Playlist?>()
    val selectedPlaylist = MutableLiveData<Playlist?>()
    val runningMusic = MutableLiveData<Music?>()
    val isPlayingMusic = tbMutableLiveData(false)
    val isLoadingMusic = tbMutableLiveData(false)
    var playedCounter = 0
    var selectedCategoryType = CategoryType.RANDOM
    fun isUserLogged() = userManager.isUserLogged()

    init {
        setup()
    }

    private fun setup() {
        setObservers()
    }

    private fun setObservers() {
        // This observer has no lifecycle owner, so it stays registered as long as this controller
        // exists.
        selectedPlaylist.observeForever {
            ObserverCenter.selectedPlaylistSet.postNotification()

            if (runningPlaylist.value == null) {
                // A null or empty playlist sets the running music to null, for example, selecting
                // an empty playlist clears the running track.
                runningMusic.value = it?.musics?.firstOrNull()
            }
        }
    }
}
