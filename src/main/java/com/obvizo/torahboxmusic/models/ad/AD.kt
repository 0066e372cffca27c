/*
 * A Gson-parsed ad, holding the link to open and its image URL.
 */
package com.obvizo.torahboxmusic.models.ad

import com.google.gson.annotations.SerializedName

data class AD(
    @SerializedName("link")
    val link: String,
    @SerializedName("img")
    val imgURL: String
)
