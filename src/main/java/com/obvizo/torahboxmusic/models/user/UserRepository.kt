/*
 * Handles login, logout and favorite lookups, with the stored user in PrefsHelper as the shared
 * logged-in state. A successful loginWith stores the returned user, which isUserLogged and
 * getAllFavoritesID later read, and logout hands off to PrefsHelper.logoutUser. After a stored
 * login, the Firebase instance token is sent to the service, but its outcome never changes the
 * login result.
 */
package com.obvizo.torahboxmusic.models.user

import com.obvizo.torahboxmusic.services.networking.ResultWrapper
import com.obvizo.torahboxmusic.services.networking.TorahBoxService
import com.obvizo.torahboxmusic.services.networking.safeCall
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import com.google.firebase.iid.FirebaseInstanceId
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UserRepository(private val networking: TorahBoxService) {

    fun isUserLogged(): Boolean {
        return PrefsHelper.user != null
    }

    suspend fun loginWith(email: String, password: String): ResultWrapper<User> {
        val call = suspend { networking.loginUser(autLogin = "music", authPwd = "YOUR_API_PASSWORD", email = email, password = password) }
        val response = safeCall(call)

        if (response is ResultWrapper.Success) {
            // A Success with null data is returned at once, without storing a user or sending a
            // token.
            response.data?.let { storeUser(it) } ?: return response
        } else {
            return response
        }

        //sending our token to our backend, if present
        val fcmToken = getFCMToken() ?: return response

        // This runs only after the user is stored; its result and any failure are ignored and the
        // login result is returned as is.
        runCatching { networking.updateUserToken(
                autLogin = "music",
                authPwd = "YOUR_API_PASSWORD",
                userID = response.data.id,
                userKey = response.data.key,
                token = fcmToken
        ) }

        return response
    }

    /**
     * Fetches the items, playlists and authors favorites in three sequential calls and returns
     * them in that order; returns null when no user is stored or any call throws.
     */
    suspend fun getAllFavoritesID(): Triple<List<String>, List<String>, List<String>>? {
        try {
            val user = PrefsHelper.user ?: return null

            val tracks = networking.getUserFavoritesByType(
                    type = "items",
                    userID = user.id,
                    userKey = user.key
            )

            val playlists = networking.getUserFavoritesByType(
                    type = "playlists",
                    userID = user.id,
                    userKey = user.key
            )

            val authors = networking.getUserFavoritesByType(
                    type = "authors",
                    userID = user.id,
                    userKey = user.key
            )

            return Triple(tracks, playlists, authors)
        } catch (ex: Exception) {
            // any failure means no favorites are available
            return null
        }
    }

    private fun storeUser(user: User) {
        PrefsHelper.user = user
    }

    /**
     * Suspends until Firebase reports the instance id; a failed task or missing token resumes with
     * null, so login then skips the token upload.
     */
    private suspend fun getFCMToken(): String? = suspendCoroutine { cont ->
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            cont.resume(if (task.isSuccessful) task.result?.token else null)
        }
    }

    fun logout() {
        PrefsHelper.logoutUser()
    }

}
