/*
 * Loads playlist pages from the repository into the shared GlobalController state and edits that
 * state for the screen. The state holds two playlists: the selected playlist is what the screen
 * lists, and the running playlist is the play queue. getPlaylist pages through the selected
 * playlist using its nextPage, where 0 means a fresh load. Search and category loads start again
 * from page 0. Queue edits and favorite toggles change these lists in place, so each one calls
 * notifyObserver, because changing a list in place does not make LiveData emit.
 */
package com.obvizo.torahboxmusic.features.playmusic.selectedplaylist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.application.extensions.notifyObserver
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.Author
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import com.obvizo.torahboxmusic.services.networking.ResultWrapper
import com.google.gson.Gson
import kotlinx.coroutines.launch

class SelectedPlaylistViewModel(
    private val playlistRepository: PlaylistRepository,
    val globalController: GlobalController
) : ViewModel() {

    val isLoadingNetwork = MutableLiveData(false)
    val errorMsg = MutableLiveData<String>()
    /**
     * Only searchPlaylistFor assigns this, so after a search every later getPlaylist call still
     * sends the last searched text.
     */
    private var searchedTxt: String? = null

    fun getPlaylist()  {
        viewModelScope.launch {
            isLoadingNetwork.value = true
            // A null metaData id becomes the string "null" through Kotlin's toString on a null
            // receiver.
            val playlist = playlistRepository.getPlaylistByType(
                globalController.selectedPlaylist.value?.metaData?.id.toString(),
                globalController.selectedCategoryType,
                page = globalController.selectedPlaylist.value?.nextPage ?: 0,
                searchedTxt
            )
            isLoadingNetwork.value = false


            // This still reads the nextPage from before the request. If it was 0, the response
            // replaces the selected playlist. If it was, say, 2, the page-2 musics are appended
            // and the returned nextPage is stored.
            if (globalController.selectedPlaylist.value?.nextPage?:0 == 0) {
                //getting new playlist

                globalController.selectedPlaylist.value = playlist
                // The queue is replaced only when nothing is running yet or the running playlist
                // has the same title, so playback of another playlist is left alone.
                if (globalController.selectedPlaylist.value?.title == globalController.runningPlaylist.value?.title || globalController.runningPlaylist.value == null) {
                    // Gson round-trip gives the running playlist its own copy
                    globalController.runningPlaylist.value = Gson().fromJson(
                        Gson().toJson(playlist),
                        Playlist::class.java
                    )
                }

            } else {
                // Appending needs musics to be an ArrayList at runtime. If it is not, the cast
                // gives null and nothing is added, but nextPage still moves on.
                globalController.selectedPlaylist.value?.nextPage = playlist?.nextPage?:0
                (globalController.selectedPlaylist.value?.musics as? ArrayList)?.addAll(playlist?.musics?: listOf())

                if (globalController.selectedPlaylist.value?.title == globalController.runningPlaylist.value?.title) {
                    (globalController.runningPlaylist.value?.musics as? ArrayList)?.run {
                        // The appended musics are cloned, so the queue holds its own Music objects
                        // rather than the ones shown in the selected list.
                        val clonedPlaylist = Gson().fromJson(
                            Gson().toJson(playlist),
                            Playlist::class.java
                        )
                        addAll(clonedPlaylist?.musics?: listOf())
                    }
                }

                //when reading more just notify observer to update ui data
                globalController.selectedPlaylist.notifyObserver()
                globalController.runningPlaylist.notifyObserver()
            }
        }
    }

    fun resetSelectedPage() {
        viewModelScope.launch {
            // Clearing the selected playlist makes getPlaylist see nextPage 0, so it loads a fresh
            // first page of the RANDOM type.
            globalController.selectedCategoryType = CategoryType.RANDOM
            globalController.selectedPlaylist.value = null
            getPlaylist()
        }
    }

    fun loadingMoreMusicIfNecessary(fromMusic: Music? = null) {
        // The guards run in order: all music already loaded, a request in flight, or a NONE
        // category each stop the load.
        if (isNoMoreMusicToLoad()) return
        // While a playlist request is on its way, no page is asked for again.
        if (isLoadingNetwork.value == true) return
        if (globalController.selectedCategoryType == CategoryType.NONE) return
        globalController.selectedPlaylist.value?.musics?.let {
            if (fromMusic != null) {
                // The next page loads when the item is one of the last two. With 20 items, index
                // 18 or 19 triggers a load. A music missing from the list gives index -1, which
                // triggers a load only when the list has at most one item.
                if (it.indexOf(fromMusic) >= it.size - 2) {
                    getPlaylist()
                }
            } else {
                getPlaylist()
            }
        }
    }

    fun isNoMoreMusicToLoad(): Boolean {
        // When the selected playlist is null, both sides are null and compare equal, so this also
        // reports that there is nothing more to load.
        return globalController.selectedPlaylist.value?.musics?.size == globalController.selectedPlaylist.value?.total?.toInt()
                || globalController.selectedCategoryType == CategoryType.NONE
    }

    /**
     * Replaces the queue's contents with the whole selected list and makes its first item the
     * running music, or null if the list is empty.
     */
    fun readAll() {

        (globalController.runningPlaylist.value?.musics as? ArrayList)?.run {
            clear()
            addAll(globalController.selectedPlaylist.value?.musics?: listOf())
            globalController.runningMusic.value = firstOrNull()
            globalController.runningPlaylist.notifyObserver()
        }
    }

    fun moveMusicToBeTheNextOne(music: Music) {
        if (isCurrentMusicOrNextOne(music)) return
        (globalController.runningPlaylist.value?.musics as? ArrayList)?.run {
            if (globalController.runningMusic.value == null) return

            // For a queue [A,B,C,D] with B running at index 1: moving D targets index 2 and gives
            // [A,B,D,C]. Moving A targets index 1, because removing A shifts B down, and gives
            // [B,A,C,D].
            val runningIndex = indexOf(globalController.runningMusic.value)
            // a music placed before the running one shifts it down by one once removed
            val runningMusicIndex = runningIndex + (
                    if (globalController.runningPlaylist.value?.musics?.contains(music) == true && indexOf(music) < runningIndex)
                        0
                    else
                        1
                    )

            // Keeps the insertion index within the list bounds before the list is changed.
            if (runningMusicIndex > size) return

            remove(music)
            add(runningMusicIndex, music)
            globalController.runningPlaylist.notifyObserver()
        }
    }

    fun readNowMusicAt(position: Int) {
        // Makes the tapped selected music the running one and, if the queue lacks it, inserts it
        // at the queue's front.
        globalController.selectedPlaylist.value?.musics?.get(position)?.let { music ->
            globalController.runningMusic.value = music
            globalController.runningPlaylist.value?.run {
                if (musics?.contains(music) == false) {
                    (globalController.runningPlaylist.value?.musics as? ArrayList)?.run {
                        add(0, music)
                    }
                }
            }
        }

    }

    /**
     * Returns true, so that no move happens, when the queue is missing or not an ArrayList, or
     * when the music is already running or directly follows the running one. Returns false when
     * the music is not in the queue.
     */
    private fun isCurrentMusicOrNextOne(music: Music) : Boolean {
        if (isCurrentMusicRunning(music)) return true
        val musicList = globalController.runningPlaylist.value?.musics as? ArrayList<Music> ?: return true
        val musicIndex = musicList.indexOf(music)
        return when (val musicItem = musicList.getOrNull(musicIndex)) {
            null -> {
                false
            }
            else -> {
                if (musicList.indexOf(globalController.runningMusic.value) + 1 == musicList.indexOf(music)) {
                    return true
                } else {
                    musicItem == globalController.runningMusic.value
                }
            }
        }
    }

    private fun isCurrentMusicRunning(music: Music) : Boolean = globalController.runningMusic.value == music
    
    fun addOrRemoveFromFavorite(music: HasCategory) {
        val isFavoriteTarget = !music.isFavorite
        viewModelScope.launch {
            if (!music.isFavorite) {
                when (val result = playlistRepository.addToFavorite(music)) {
                    is ResultWrapper.Error -> {
                        postFavoriteChangeFor(music, !isFavoriteTarget)
                        errorMsg.value = result.message
                    }
                    else -> {}
                }
            } else {
                when (val result = playlistRepository.deleteFromFavorite(music)) {
                    is ResultWrapper.Error -> {
                        postFavoriteChangeFor(music, !isFavoriteTarget)
                        errorMsg.value = result.message
                    }
                    else -> {}
                }
            }
        }

        postFavoriteChangeFor(music, isFavoriteTarget)
    }

    private fun postFavoriteChangeFor(item: HasCategory, target: Boolean) {
        // The selected and running lists can hold separate copies after the Gson clones, so each
        // copy is matched by id and set on its own.
        globalController.selectedPlaylist.value?.musics?.firstOrNull { it.id == item.id }?.isFavorite = target
        globalController.runningPlaylist.value?.musics?.firstOrNull { it.id == item.id }?.isFavorite = target
        globalController.categories.value?.authors?.firstOrNull { it.id == item.id }?.isFavorite = target
        globalController.categories.value?.categories?.firstOrNull { it.id == item.id }?.isFavorite = target
        if (globalController.runningMusic.value?.id == item.id) {
            globalController.runningMusic.value?.isFavorite = target
        }
        globalController.categories.value?.favoriteTitles?.firstOrNull { it.id == item.id }?.isFavorite = target
        // Screens that show favorite state outside these LiveData values learn of the change
        // through this notification.
        ObserverCenter.favoriteStatusDidChange.postNotification()
    }

    /**
     * A search always requests page 0 with an empty id. The SEARCH type and the results are set
     * only once the response arrives.
     */
    fun searchPlaylistFor(text: String) {
        viewModelScope.launch {
            isLoadingNetwork.value = true
            searchedTxt = text
            val playlist = playlistRepository.getPlaylistByType(
                "",
                CategoryType.SEARCH,
                page = 0,
                text
            )
            globalController.selectedCategoryType = CategoryType.SEARCH
            globalController.selectedPlaylist.value = playlist
            isLoadingNetwork.value = false
        }
    }



    fun getPlaylistFor(type: CategoryType, id: String) {
        // Requesting the playlist that is already selected does nothing, which avoids a reload
        // that would reset its paging.
        if (isSameItemID(id)) return
        viewModelScope.launch {
            isLoadingNetwork.value = true
            val playlist = playlistRepository.getPlaylistByType(
                id,
                type,
                page = 0
            )

            globalController.selectedCategoryType = type
            globalController.selectedPlaylist.value = playlist

            // The queue is filled from this playlist only when nothing is queued yet.
            if (globalController.runningPlaylist.value == null) {
                // Gson round-trip gives the running playlist its own copy
                globalController.runningPlaylist.value = Gson().fromJson(
                    Gson().toJson(playlist),
                    Playlist::class.java
                )
            }

            isLoadingNetwork.value = false
        }
    }

    fun addOrRemoveAuthorOrPlaylistOfSelected() {
        // An author whose id matches the selected playlist takes precedence. Otherwise a matching
        // category is toggled, and with no match nothing happens.
        val selectedPlaylist = globalController.selectedPlaylist.value ?: return

        val item = getAuthorFrom(selectedPlaylist) ?:
                   getCategoryFrom(selectedPlaylist)
        item?.run {
            this@SelectedPlaylistViewModel.addOrRemoveFromFavorite(item)
        }
    }

    private fun isSameItemID(singlePlaylistId: String): Boolean {
        // Ids are compared as strings, so a selected playlist with no metaData id only matches the
        // text "null".
        return globalController.selectedPlaylist.value?.metaData?.id.toString() == singlePlaylistId
    }

    fun isAuthorOrPlaylist(playlist: Playlist): Boolean {
        // True when either the matching author or the matching category is marked favorite.
        return getAuthorFrom(playlist)?.isFavorite == true || getCategoryFrom(playlist)?.isFavorite == true
    }

    private fun getCategoryFrom(playlist: Playlist): Category? {
        return globalController.categories.value?.categories?.find { it.id == playlist.metaData?.id.toString() }
    }

    private fun getAuthorFrom(playlist: Playlist): Author? {
        return globalController.categories.value?.authors?.find { it.id == playlist.metaData?.id.toString() }
    }

    fun isAuthorOrPlaylistSelectedType() : Boolean =
        globalController.selectedCategoryType == CategoryType.AUTHORS || globalController.selectedCategoryType == CategoryType.PLAYLISTS
}
