/*
 * Gson builds each track from JSON keys via SerializedName, keeping most values, including
 * duration and timestamp, as raw strings. The favorite state lives in the string favorites and
 * reaches HasCategory as the Boolean isFavorite.
 */
package com.obvizo.torahboxmusic.models.music

import com.obvizo.torahboxmusic.application.constants.ItemType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.google.gson.annotations.SerializedName

data class Music(

    @SerializedName("id")
    override val id: String,

    @SerializedName("title")
    override val title: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("date")
    val date: String,

    @SerializedName("timestamp")
    val timestamp: String,

    @SerializedName("id_author")
    val authorID: String?,

    @SerializedName("author")
    val author: String,

    @SerializedName("duration")
    val duration: String,

    @SerializedName("mp3")
    val mp3URL: String,

    @SerializedName("image")
    override val imageURL: String?,

    @SerializedName("image_large")
    val imageLargeURL: String?,

    @SerializedName("favoris")
    var favorites: String
): HasCategory {

    override var isFavorite: Boolean
        get() {
            // Only the exact string "1" reads as favorite; "2", an empty string or any other value
            // reads false.
            return favorites == "1"
        }
        set(value) {
            // Clearing writes "2", not "0", so after any set favorites holds "1" or "2".
            this.favorites = if (value) "1" else "2"
        }

    /**
     * Fixed for every Music, whatever the JSON holds.
     */
    override val type: ItemType
        get() = ItemType.MUSIC
}
