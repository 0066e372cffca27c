/*
 * Groups the style, author and playlist lists parsed from one response, with favoriteTitles as a
 * mutable list that has no JSON mapping.
 */
package com.obvizo.torahboxmusic.models.category

import com.obvizo.torahboxmusic.models.music.Music
import com.google.gson.annotations.SerializedName

data class Categories(
    @SerializedName("categoryList")
    val styles: List<Style>,
    @SerializedName("authorList")
    val authors: List<Author>,
    @SerializedName("playlistList")
    val categories: List<Category>,
    var favoriteTitles: List<Music> = emptyList()
)
