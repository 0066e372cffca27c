/*
 * Wraps the networking service's playlist, user-playlist and favorite calls so that callers get a
 * nullable or wrapped result instead of an exception. Catalogue reads catch any Exception and
 * return null, and send the stored user's id and key only when a user is present. Calls that need
 * a user read PrefsHelper.user first and return null before any request when none is stored.
 * Create, rename, delete and favorite changes go through safeCall and return a ResultWrapper,
 * while adding or removing playlist items returns the raw ServerResponse. getPlaylistByType picks
 * the matching fetch from a CategoryType.
 */
package com.obvizo.torahboxmusic.models.playlist

import com.obvizo.torahboxmusic.application.constants.ItemType
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.services.networking.ResultWrapper
import com.obvizo.torahboxmusic.services.networking.TorahBoxService
import com.obvizo.torahboxmusic.services.networking.models.ServerResponse
import com.obvizo.torahboxmusic.services.networking.safeCall
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper

/**
 * Holds only the service and keeps no state of its own, so each call reads PrefsHelper.user again
 * and sees a sign-in or sign-out at once.
 */
class PlaylistRepository(
    private val networking: TorahBoxService
) {

    suspend fun getRandom(
        page: Int
    ): Playlist? {
        // Any Exception thrown by the service call becomes null, so callers see a failed request
        // only as a null result.
        return try {
            networking.getRandomPlaylist(
                page
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getByAuthorID(
        authorID: String,
        page: Int
    ): Playlist? {
        return try {
            networking.getPlaylistByAuthorID(
                authorID,
                page
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getPlaylistByStyle(
        styleID: String,
        page: Int
    ): Playlist? {
        return try {
            networking.getPlaylistByStyle(
                styleID,
                page
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getUserPlaylists(): List<Category>? {
        // With no stored user this returns null without a request, the same value a failed request
        // gives.
        val user = PrefsHelper.user ?: return null
        return try {
            networking.getUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                user.id,
                user.key
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun createUserPlaylist(
        title: String,
    ): ResultWrapper<String>? {
        val user = PrefsHelper.user ?: return null
        // The request runs inside safeCall, so its outcome comes back in a ResultWrapper rather
        // than through a try/catch. A null from the early return above means only that no user was
        // stored.
        return safeCall {
            networking.createUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                userID = user.id,
                userKey = user.key,
                title = title
            )
        }
    }

    suspend fun deleteUserPlaylist(
        itemID: String
    ): ResultWrapper<String>? {
        val user = PrefsHelper.user ?: return null
        return safeCall {
            networking.deleteUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                userID = user.id,
                userKey = user.key,
                itemID = itemID
            )
        }
    }

    suspend fun updateUserPlaylist(
        itemID: String, title: String
    ): ResultWrapper<String>? {
        val user = PrefsHelper.user ?: return null
        return safeCall {
            networking.updateUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                userID = user.id,
                userKey = user.key,
                itemID = itemID,
                title = title
            )
        }
    }

    /**
     * page is nullable here, unlike the other paged reads, and is passed to the service as given.
     */
    suspend fun getPlaylistByCategory(
        playlistID: String,
        page: Int?
    ): Playlist? {
        return try {
            // The user's id and key are optional here, so the request is still sent when no user
            // is stored, unlike the playlist edits.
            networking.getPlaylistByCategory(
                playlistID,
                page,
                userID = PrefsHelper.user?.id,
                userKey = PrefsHelper.user?.key
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the raw ServerResponse, not a ResultWrapper. Null means either no stored user or an
     * Exception from the call.
     */
    suspend fun deleteItemFromPlaylist(playlistID: String, itemID: String): ServerResponse<*>? {
        val user = PrefsHelper.user ?: return null
        return try {
            networking.deleteItemFromUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                userID = user.id,
                userKey = user.key,
                itemID = itemID,
                playlistID = playlistID
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun addItemToPlaylist(playlistID: String, itemID: String): ServerResponse<*>? {
        val user = PrefsHelper.user ?: return null
        return try {
            networking.addItemToUserPlaylist(
                "music",
                "YOUR_APP_KEY",
                userID = user.id,
                userKey = user.key,
                itemID = itemID,
                playlistID = playlistID
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Needs a stored user and takes no page, so it makes one request.
     */
    suspend fun getFavoritePlaylist(): Playlist? {
        val user = PrefsHelper.user ?: return null
        return try {
            networking.getUserFavorites(
                userID = user.id,
                userKey = user.key
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getPlaylistByType(
        itemID: String,
        type: CategoryType,
        page: Int,
        searchedTxt: String? = null
    ): Playlist? {
        // The when covers every CategoryType, and NONE returns null with no request. itemID is
        // ignored for RANDOM and SEARCH. For example, SEARCH with searchedTxt null and page 2
        // searches for "" on page 2.
        return when (type) {
            CategoryType.AUTHORS -> getByAuthorID(itemID, page)
            CategoryType.STYLES -> getPlaylistByStyle(itemID, page)
            CategoryType.PLAYLISTS -> getPlaylistByCategory(itemID, page)
            CategoryType.RANDOM -> getRandom(page)
            CategoryType.SEARCH -> getPlaylistFor(searchedTxt ?: "", page)
            CategoryType.MUSIC -> getPlaylistMusic(itemID, page)
            CategoryType.NONE -> null
        }
    }

    suspend fun addToFavorite(item: HasCategory): ResultWrapper<Any>? {
        // ELSE items are rejected before the user check, so no request is made. The caller gets
        // the same null as when no user is stored.
        if (item.type == ItemType.ELSE) return null
        val user = PrefsHelper.user ?: return null
        return safeCall {
            networking.addToFavorite(
                "music",
                "YOUR_APP_KEY",
                itemID = item.id,
                itemType = item.type.value,
                userID = user.id,
                userKey = user.key
            )
        }
    }

    suspend fun deleteFromFavorite(item: HasCategory): ResultWrapper<Any>? {
        // Same guards as addToFavorite: an ELSE item or a missing user returns null before the
        // request.
        if (item.type == ItemType.ELSE) return null
        val user = PrefsHelper.user ?: return null
        return safeCall {
            networking.deleteFromFavorite(
                "music",
                "YOUR_APP_KEY",
                itemID = item.id,
                itemType = item.type.value,
                userID = user.id,
                userKey = user.key
            )
        }
    }

    /**
     * java.lang.Exception is the same class Kotlin's Exception names, so failures are handled as
     * in the other reads.
     */
    suspend fun getPlaylistFor(text: String, page: Int): Playlist? {
        return try {
            networking.getPlaylistForSearchedText(
                searchedTxt = text,
                page = page,
                userID = PrefsHelper.user?.id,
                userKey = PrefsHelper.user?.key
            )
        } catch (e: java.lang.Exception) {
            null
        }
    }

    /**
     * Reached from the MUSIC case of getPlaylistByType. As with search, the user's credentials are
     * sent only when present.
     */
    suspend fun getPlaylistMusic(musicID: String, page: Int): Playlist? {
        return try {
            networking.getPlaylistMusic(
                musicID = musicID,
                page = page,
                userID = PrefsHelper.user?.id,
                userKey = PrefsHelper.user?.key
            )
        } catch (e: Exception) {
            null
        }
    }

}
