/*
 * Loads the categories for the saved user, sending a null id and key when no user is stored, and
 * returns null on any exception.
 */
package com.obvizo.torahboxmusic.models.category

import com.obvizo.torahboxmusic.services.networking.TorahBoxService
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper

data class CategoriesRepository(private val networking: TorahBoxService) {
    suspend fun getCategories(): Categories? = try {
        networking.getCategories(PrefsHelper.user?.id, PrefsHelper.user?.key)
    } catch (e: Exception) {
        null
    }
}
