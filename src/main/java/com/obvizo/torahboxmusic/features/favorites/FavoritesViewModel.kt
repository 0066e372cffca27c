/*
 * Loads the favorites for three tabs and turns taps on them into playback or playlist selection.
 * getFavorites fills favoritesCategory for one tab. Titles come from the repository's favorite
 * playlist, while playlists and authors are filtered from the categories already held by
 * globalController. The fetched favorite playlist is kept privately, so readFavoritePlaylist does
 * nothing until a TITLES load has stored one. Each coroutine sets isLoading to true when it
 * starts, and the paths shown set it back to false when they end.
 */
package com.obvizo.torahboxmusic.features.favorites

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.application.constants.Localizations
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import kotlinx.coroutines.launch

class FavoritesViewModel(
    val globalController: GlobalController,
    private val playlistRepository: PlaylistRepository
) : ViewModel() {

    val favoritesCategory = MutableLiveData<List<HasCategory>>()
    private val favoritePlaylist = MutableLiveData<Playlist>()
    val isLoading = MutableLiveData(false)

    /**
     * A null tab does nothing. The work runs in viewModelScope, so it is cancelled when the view
     * model is cleared.
     */
    fun getFavorites(type: Tab?) {
        type?.apply {
            viewModelScope.launch {
                isLoading.value = true
                when (this@apply) {
                    Tab.TITLES -> {
                        val playlist = playlistRepository.getFavoritePlaylist()
                        // The favorite titles are written back into the shared categories. A null
                        // playlist becomes an empty list. If categories holds no value, the write
                        // is skipped and favoritesCategory below becomes null.
                        globalController.categories.value?.favoriteTitles =
                            playlist?.musics ?: emptyList()
                        this@FavoritesViewModel.favoritePlaylist.value = playlist
                        favoritesCategory.value =
                            globalController.categories.value?.favoriteTitles
                        isLoading.value = false
                    }
                    Tab.PLAYLISTS -> {
                        favoritesCategory.value =
                            globalController.categories.value?.categories?.filter { it.isFavorite }
                        isLoading.value = false
                    }
                    Tab.AUTHORS -> {
                        favoritesCategory.value =
                            globalController.categories.value?.authors?.filter { it.isFavorite }
                        isLoading.value = false
                    }
                }
            }
        }
    }

    /**
     * Pruning comes first, so both the selected and the running playlist point to the pruned
     * object. The running music is its first remaining title, or null when none remain.
     */
    fun readFavoritePlaylist() {
        favoritePlaylist.value?.also {
            removeUnfavoredMusicFrom(it)
            globalController.selectedPlaylist.value = it
            globalController.runningPlaylist.value = it
            globalController.runningMusic.value = globalController.runningPlaylist.value?.musics?.firstOrNull()
        }
    }

    // Drops titles that are no longer favorites and updates the playlist total accordingly
    private fun removeUnfavoredMusicFrom(favoritePlaylist: Playlist) {
        (favoritePlaylist.musics as ArrayList).also { list ->
            list.removeAll { !it.isFavorite }
            // The total is stored as text. For example, 5 titles with 2 no longer favorite leave
            // "3".
            favoritePlaylist.total = favoritePlaylist.musics.size.toString()
        }
    }

    /**
     * A null tab does nothing. For authors and playlists the coroutine suspends on the repository
     * before completion runs.
     */
    fun handleItemClickFor(selectedItem: HasCategory, inTab: Tab?, completion: () -> Unit) {
        inTab?.apply {
            viewModelScope.launch {
                isLoading.value = true
                when (this@apply) {
                    Tab.AUTHORS -> updateSelectedPlaylistByType(
                        selectedItem,
                        CategoryType.AUTHORS
                    )
                    Tab.PLAYLISTS -> updateSelectedPlaylistByType(
                        selectedItem,
                        CategoryType.PLAYLISTS
                    )
                    Tab.TITLES -> {
                        // A tap on the title that is already playing does not change playback.
                        // Queue the selected title right after the current one, then skip to it
                        if (globalController.runningMusic.value != selectedItem) (selectedItem as? Music)?.let { music ->
                            ObserverCenter.moveMusicToBeTheNextOne.postNotification(music)
                            ObserverCenter.playNextMusic.postNotification()
                        } ?: run {
                            // A tap on anything but a music ends the spinner and changes nothing.
                            isLoading.value = false
                            return@launch
                        }
                    }
                }

                // This line is reached for authors, playlists and music titles, including the
                // title already playing. A tap on a non-music item returned earlier and never
                // calls completion.
                isLoading.value = false
                completion()
            }
        }
    }

    private suspend fun updateSelectedPlaylistByType(
        selectedItem: HasCategory,
        type: CategoryType
    ) {
        playlistRepository.getPlaylistByType(selectedItem.id, type, 0).also { playlist ->
            globalController.selectedCategoryType = type
            globalController.selectedPlaylist.value = playlist
        }
    }

    /**
     * value is the tab's number, which init maps back to a Tab.
     */
    enum class Tab(val value: Int) {
        TITLES(0),
        PLAYLISTS(1),
        AUTHORS(2);

        /**
         * Each read builds a new fragment for this tab.
         */
        val fragment: Fragment
            get() = FavoritesFragment.newInstance(this)

        val title: String
            get() {
                return when (this) {
                    TITLES -> Localizations.titles
                    PLAYLISTS -> Localizations.playlists
                    AUTHORS -> Localizations.artistes
                }
            }

        companion object {
            /**
             * Runs a linear search over the entries. For example, 1 gives PLAYLISTS, and an
             * unknown number such as 3 gives null.
             */
            fun init(raw: Int): Tab? {
                for (tab in values()) {
                    if (tab.value == raw) {
                        return tab
                    }
                }
                return null
            }
        }
    }


}
