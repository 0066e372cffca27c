package com.obvizo.torahboxmusic.features.selectcategory

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import kotlinx.coroutines.launch

class SelectCategoryViewModel(
    val globalController: GlobalController,
    private val playlistRepository: PlaylistRepository
) : ViewModel() {

    val isLoading = MutableLiveData(false)

    /**
     * The loaded categories of that type; empty before they are loaded and for other types.
     */
    fun getCategories(type: CategoryType): List<HasCategory> {
        val categories = globalController.categories.value ?: return emptyList()
        return when (type) {
            CategoryType.PLAYLISTS -> categories.categories
            CategoryType.STYLES -> categories.styles
            CategoryType.AUTHORS -> categories.authors
            else -> emptyList()
        }
    }

    /**
     * Loads the first page of the item's playlist and makes it the selected one, then calls
     * completion.
     */
    fun selectCategory(item: HasCategory, type: CategoryType, completion: () -> Unit) {
        viewModelScope.launch {
            isLoading.value = true
            val playlist = playlistRepository.getPlaylistByType(item.id, type, 0)
            globalController.selectedCategoryType = type
            globalController.selectedPlaylist.value = playlist
            isLoading.value = false
            completion()
        }
    }
}
