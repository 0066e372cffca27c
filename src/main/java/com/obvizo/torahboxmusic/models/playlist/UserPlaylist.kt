/*
 * Gson-mapped summary of one user playlist; count and favoris are kept as unparsed strings.
 */
package com.obvizo.torahboxmusic.models.playlist

import com.google.gson.annotations.SerializedName

data class UserPlaylist(

    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("count")
    val count: String,
    @SerializedName("favoris")
    val favoris: String,
    @SerializedName("image")
    val imageURL: String,
)
