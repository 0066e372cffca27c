/*
 * Runs the login request on viewModelScope and publishes its state through isLoading and errorMsg.
 * On success it fetches the user's favorite IDs and flags matching items held by GlobalController
 * before clearing loading and calling completion, so callers see success only after those flags
 * are set.
 */
package com.obvizo.torahboxmusic.features.registration

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.MutableLiveData
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.networking.ResultWrapper
import kotlinx.coroutines.launch

class RegistrationViewModel(private val userRepository: UserRepository, private val globalController: GlobalController) : ViewModel() {

    val isLoading = MutableLiveData(false)

    val errorMsg = MutableLiveData<String?>()

    fun loginWith(email: String, password: String, completion: (Boolean) -> Unit) {
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so setting value directly is allowed.
            isLoading.value = true

            val result = userRepository.loginWith(email, password)

            when (result) {
                is ResultWrapper.Success -> {
                    getFavorites()
                }
                is ResultWrapper.Error -> {
                    errorMsg.value = result.message
                }
            }
            isLoading.value = false
            // True only for Success; an Error yields false after its message was published.
            completion(result is ResultWrapper.Success)
        }
    }

    // Flags the loaded musics, categories and authors that the server returns as favorites
    private suspend fun getFavorites() {
        val favoriteIDs = userRepository.getAllFavoritesID()
        // A null response flags nothing, yet the notification at the end is still posted.
        favoriteIDs?.let {
            it.first?.forEach { musicId ->
                globalController.selectedPlaylist.value?.musics?.find { it.id == musicId }?.isFavorite = true
                globalController.runningPlaylist.value?.musics?.find { it.id == musicId }?.isFavorite = true
                if (globalController.runningMusic.value?.id == musicId) {
                    globalController.runningMusic.value?.isFavorite = true
                }
            }
        }

        // Categories and authors are flagged only once categories have been loaded.
        globalController.categories.value?.let { categoriesObject ->
            favoriteIDs?.second?.forEach { catId ->
                categoriesObject.categories.find { it.id == catId }?.isFavorite = true
            }
            favoriteIDs?.third?.forEach { authorId ->
                categoriesObject.authors.find { it.id == authorId }?.isFavorite = true
            }
        }

        ObserverCenter.favoriteStatusDidChange.postNotification()
    }
}
