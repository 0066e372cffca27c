/*
 * Links the main screen to the ad and category repositories and to the shared GlobalController
 * state, running its loads in viewModelScope so they stop when the view model is cleared. Logout
 * ends the user session, then turns off every favorite flag in the shared state and posts one
 * change notification.
 */
package com.obvizo.torahboxmusic.features.mainactivity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.ad.AD
import com.obvizo.torahboxmusic.models.ad.ADRepository
import com.obvizo.torahboxmusic.models.category.CategoriesRepository
import kotlinx.coroutines.launch

class MainViewModel(
    val globalController: GlobalController,
    private val adRepository: ADRepository,
    private val categoriesRepository: CategoriesRepository,
) : ViewModel() {

    /**
     * Runs in a coroutine, and completion is called only when getAD returns non-null, so a missing
     * ad calls nothing.
     */
    fun getADS(completion: (AD)-> Unit) {
        viewModelScope.launch {
            adRepository.getAD()?.let {
                completion(it)
            }
        }
    }

    fun getCategories() {
        viewModelScope.launch {
            // The result replaces the shared categories as is, so every observer of
            // globalController.categories sees it.
            categoriesRepository.getCategories().let {
                globalController.categories.value = it
            }
        }
    }

    fun logoutUser(){
        globalController.userManager.logout()
        resetAllFavoriteUI()
    }

    /**
     * Flags are changed in place on objects already held, not by setting new values, so the
     * notification at the end is what tells observers to refresh; null lists are skipped.
     */
    private fun resetAllFavoriteUI(){
        globalController.selectedPlaylist.value?.musics?.filter { it.isFavorite }?.forEach {
            it.isFavorite = false
        }
        globalController.runningPlaylist.value?.musics?.filter { it.isFavorite }?.forEach {
            it.isFavorite = false
        }
        globalController.categories.value?.authors?.filter { it.isFavorite }?.forEach {
            it.isFavorite = false
        }
        globalController.categories.value?.categories?.filter { it.isFavorite }?.forEach {
            it.isFavorite = false
        }
        globalController.runningMusic.value?.isFavorite = false
        ObserverCenter.favoriteStatusDidChange.postNotification()
    }
}
