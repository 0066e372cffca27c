/*
 * Holds the signed-in user in a property delegated to Storage under a fixed key with a null
 * default; logging out sets it to null.
 */
package com.obvizo.torahboxmusic.services.sharedpreference

import com.obvizo.torahboxmusic.application.utils.Storage
import com.obvizo.torahboxmusic.models.user.User

object PrefsHelper {

    var user: User? by Storage<User?>("com.preferences.tbUser", null, User::class.java)

    fun logoutUser() {
        user = null
    }
}
