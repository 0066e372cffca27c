/*
 * Declares the Retrofit endpoints of the music backend as suspend functions, with relative paths
 * resolved against the base URL given where Retrofit is built. Reads are GET requests that pass
 * user_id and user_key as query parameters. Writes are form-encoded POST requests that carry
 * auth_login and auth_pwd along with the user's id and key. Most writes return a ServerResponse
 * envelope that safeCall unwraps into a ResultWrapper, while the other calls return their model
 * directly and surface failures as exceptions.
 */
package com.obvizo.torahboxmusic.services.networking

import com.obvizo.torahboxmusic.models.ad.AD
import com.obvizo.torahboxmusic.models.category.Categories
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.user.User
import com.obvizo.torahboxmusic.services.networking.models.ServerResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface TorahBoxService {

    @GET
    suspend fun getAD(
        @Url fromURL: String = "https://www.media-site.example/ads/banner.php?t=700x100&output=json"
    ): AD

    /**
     * Retrofit omits a query parameter whose value is null, so an anonymous call sends no user_id
     * or user_key at all.
     */
    @GET("app/music")
    suspend fun getCategories(
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): Categories

    /**
     * The fixed query stays in the path and Retrofit appends the rest, so getRandomPlaylist(2)
     * requests app/music/items/?random=1&from=2.
     */
    @GET("app/music/items/?random=1")
    suspend fun getRandomPlaylist(@Query("from") page: Int): Playlist

    /**
     * This uses the same random path as above and adds the categorie filter before from.
     */
    @GET("app/music/items/?random=1")
    suspend fun getPlaylistByStyle(
        @Query("categorie") styleID: String,
        @Query("from") page: Int
    ): Playlist

    @GET("app/music/items/")
    suspend fun getPlaylistForSearchedText(
        @Query("q") searchedTxt: String,
        @Query("from") page: Int,
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): Playlist

    /**
     * A null page drops from from the request entirely.
     */
    @GET("app/music/items")
    suspend fun getPlaylistByCategory(
        @Query("playlist") playlistID: String,
        @Query("from") page: Int?,
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): Playlist

    @GET("app/music/items")
    suspend fun getPlaylistByAuthorID(
        @Query("author") authorID: String,
        @Query("from") page: Int
    ): Playlist

    @GET("app/music/items")
    suspend fun getPlaylistMusic(
        @Query("id") musicID: String,
        @Query("from") page: Int?,
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): Playlist

    /**
     * id_only=0 asks for full items parsed as a Playlist, unlike the type-specific call below.
     */
    @GET("app/music/items/?favoris=1&id_only=0")
    suspend fun getUserFavorites(
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): Playlist

    /**
     * The type string is URL-encoded into the {item_type} segment. id_only=1 makes the body a
     * plain list of id strings.
     */
    @GET("app/music/{item_type}?favoris=1&id_only=1")
    suspend fun getUserFavoritesByType(
        @Path("item_type") type: String,
        @Query("user_id") userID: String?,
        @Query("user_key") userKey: String?
    ): List<String>

    @FormUrlEncoded
    @POST("app/music/favoris/create")
    suspend fun addToFavorite(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("item_id") itemID: String,
        @Field("item_type") itemType: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String
    ): ServerResponse<Any>

    @FormUrlEncoded
    @POST("app/music/favoris/delete")
    suspend fun deleteFromFavorite(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("item_id") itemID: String,
        @Field("item_type") itemType: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String
    ): ServerResponse<Any>

    /**
     * This returns the list directly rather than a ServerResponse, so it cannot pass through
     * safeCall and its errors reach the caller as exceptions.
     */
    @FormUrlEncoded
    @POST("app/music/playlists/list")
    suspend fun getUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String
    ): List<Category>

    @FormUrlEncoded
    @POST("app/music/playlists/createItem")
    suspend fun addItemToUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("item_id") itemID: String,
        @Field("playlist_id") playlistID: String
    ): ServerResponse<*>

    @FormUrlEncoded
    @POST("app/music/playlists/deleteItem")
    suspend fun deleteItemFromUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("item_id") itemID: String,
        @Field("playlist_id") playlistID: String
    ): ServerResponse<*>

    /**
     * The create, update and delete playlist calls all type their envelope's data as String.
     * Create sends only a title, update sends an id and a title, and delete sends only an id.
     */
    @FormUrlEncoded
    @POST("app/music/playlists/create")
    suspend fun createUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("item_title") title: String
    ): ServerResponse<String>

    @FormUrlEncoded
    @POST("app/music/playlists/update")
    suspend fun updateUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("item_id") itemID: String,
        @Field("item_title") title: String
    ): ServerResponse<String>

    @FormUrlEncoded
    @POST("app/music/playlists/delete")
    suspend fun deleteUserPlaylist(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("item_id") itemID: String
    ): ServerResponse<String>

    /**
     * Unlike every other POST here, this one sends the user's mail and password in place of
     * user_id and user_key. The envelope's data is parsed as a User.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun loginUser(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_mail") email: String,
        @Field("user_pwd") password: String
    ): ServerResponse<User>

    @FormUrlEncoded
    @POST("app/music/token")
    suspend fun updateUserToken(
        @Field("auth_login") autLogin: String,
        @Field("auth_pwd") authPwd: String,
        @Field("user_id") userID: String,
        @Field("user_key") userKey: String,
        @Field("token") token: String
    ): ServerResponse<*>

    /**
     * This sends no auth fields. The Kotlin parameter named token fills the source field, which
     * defaults to "android".
     */
    @FormUrlEncoded
    @POST("app/music/log")
    suspend fun sendLog(
        @Field("user_id") userID: String,
        @Field("item_id") itemID: String,
        @Field("source") token: String = "android"
    ): ServerResponse<*>
}
