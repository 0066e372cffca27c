/*
 * Holds one category's playlist and a loading flag for the screen, and writes a chosen playlist or
 * track into the shared GlobalController. getMusicsOf and delete run in viewModelScope and set
 * isLoading around their repository calls, and delete reloads the list through getMusicsOf.
 * readPlaylist, readMusicAt and handleFavoriteClickFor work only on the loaded playlist, so they
 * do nothing until a load has set it.
 */
package com.obvizo.torahboxmusic.features.myplaylist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.application.extensions.notifyObserver
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import kotlinx.coroutines.launch
import java.util.ArrayList

class MyPlaylistMusicViewModel(private val globalController: GlobalController, private val playlistRepository: PlaylistRepository) : ViewModel() {
    /**
     * Null until the first getMusicsOf call completes.
     */
    val playlist = MutableLiveData<Playlist>()
    val isLoading = MutableLiveData(false)

    fun getMusicsOf(item: Category) {
        viewModelScope.launch {
            isLoading.value = true
            playlist.value = playlistRepository.getPlaylistByCategory(item.id, null)
            isLoading.value = false
        }
    }

    fun handleFavoriteClickFor(music: Music) {
        // Nothing is posted when the music is not in the loaded playlist; otherwise the item in
        // the list is toggled too. The notification is delivered later, so it carries a copy with
        // the flag as it was before the toggle.
        this.playlist.value?.musics?.find { it.id == music.id }?.let {
            ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(music.copy())
            it.isFavorite = it.isFavorite.not()
            ObserverCenter.favoriteStatusDidChange.postNotification()
        }
    }

    fun delete(category: Category, music: Music) {
        viewModelScope.launch {
            isLoading.value = true
            playlistRepository.deleteItemFromPlaylist(category.id, music.id)
            // getMusicsOf starts its own coroutine, which sets the refreshed playlist and its own
            // loading states.
            getMusicsOf(category)
            isLoading.value = false
        }
    }

    fun readPlaylist() {
        // Returns early when nothing has been loaded yet.
        val newPlaylist = playlist.value ?: return
        globalController.run {
            selectedPlaylist.value = newPlaylist
            runningPlaylist.value = newPlaylist
            // Null when the playlist has no tracks.
            runningMusic.value = runningPlaylist.value?.musics?.firstOrNull()
        }
    }

    fun readMusicAt(position: Int) {
        // Returns early only when no playlist or track list is loaded; an out-of-range position
        // throws.
        val music = playlist.value?.musics?.get(position) ?: return
        // The global lists are emptied and refilled in place. For example, a selected list [a, b,
        // c] becomes [y] after a tap on position 1 of a loaded [x, y]. A list that is null or not
        // an ArrayList is left untouched.
        val selectedPlaylist = globalController.selectedPlaylist.value?.musics as? ArrayList<Music>
        val runningPlaylist = globalController.runningPlaylist.value?.musics as? ArrayList<Music>
        selectedPlaylist?.clear()
        runningPlaylist?.clear()
        selectedPlaylist?.add(music)
        runningPlaylist?.add(music)

        globalController.selectedCategoryType = CategoryType.NONE
        // Editing the lists in place does not emit a new LiveData value, so observers are notified
        // explicitly.
        globalController.selectedPlaylist.notifyObserver()
        globalController.runningPlaylist.notifyObserver()
        globalController.runningMusic.value = music
    }
}
