/*
 * Keeps the user's playlists in LiveData for the screen and runs the playlist repository calls for
 * listing, creating, renaming, deleting and adding a track inside viewModelScope coroutines. Each
 * call sets isLoading to true before the repository call and back to false after it. A successful
 * create, rename or delete re-runs getPlaylists to refresh the list. Only executeActionOnPlaylist
 * reports errors, through errorMsg.
 */
package com.obvizo.torahboxmusic.features.myplaylist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import com.obvizo.torahboxmusic.services.networking.ResultWrapper

import kotlinx.coroutines.launch

class MyPlaylistViewModel(private val playlistRepository: PlaylistRepository): ViewModel() {

    enum class PlaylistAction { UPDATE, CREATE, DELETE }

    /**
     * Starts as an empty list, so observers get a list before the first load finishes.
     */
    val playlists = MutableLiveData<List<Category>>(listOf())
    val isLoading = MutableLiveData(false)
    /**
     * Set only when a playlist action returns ResultWrapper.Error.
     */
    val errorMsg = MutableLiveData<String>()

    fun getPlaylists() {
        viewModelScope.launch {
            isLoading.value = true
            playlists.value = playlistRepository.getUserPlaylists()
            isLoading.value = false
        }
    }

    /**
     * UPDATE needs both item and title, DELETE needs item, and CREATE needs title. If a needed
     * argument is missing, no repository call is made and result stays null. For example, CREATE
     * with a null title only toggles isLoading.
     */
    fun executeActionOnPlaylist(action: PlaylistAction, title: String? = null, item: HasCategory? = null) {
        viewModelScope.launch {
            isLoading.value = true
            var result: ResultWrapper<String>? = null

            when(action) {
                PlaylistAction.UPDATE -> {
                    if (item != null && title != null) {
                        result = playlistRepository.updateUserPlaylist(item.id, title)
                    }
                }
                PlaylistAction.DELETE -> {
                    if (item != null) {
                        result = playlistRepository.deleteUserPlaylist(item.id)
                    }
                }
                PlaylistAction.CREATE -> {
                    if (title != null) {
                        result = playlistRepository.createUserPlaylist(title)
                    }
                }
            }

            when(result) {
                is ResultWrapper.Error -> {
                    errorMsg.value = result.message
                }

                is ResultWrapper.Success -> {
                    //recharger le folder après modification
                    getPlaylists()
                }

                null -> {}
            }

            isLoading.value = false
        }
    }

    fun addToPlaylist(music: Music, category: Category, completion: () -> Unit) {
        viewModelScope.launch {
            isLoading.value = true
            // The return value is not read, so completion runs after the call whatever its
            // outcome.
            playlistRepository.addItemToPlaylist(category.id, music.id)
            isLoading.value = false
            completion()
        }
    }
}
