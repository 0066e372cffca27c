/*
 * A Gson model of a playlist entry, shown through HasCategory as ItemType.PLAYLIST, whose image
 * URL is non-null, unlike Author's.
 */
package com.obvizo.torahboxmusic.models.category

import com.obvizo.torahboxmusic.application.constants.ItemType
import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("id")
    override val id: String,
    @SerializedName("title")
    override val title: String,
    @SerializedName("count")
    val count: String,
    @SerializedName("favoris")
    private var favorite: String,
    @SerializedName("image")
    override val imageURL: String
) : HasCategory {

    /**
     * Reads true only for "1", and setting false stores "2", the same encoding that Author uses.
     */
    override var isFavorite: Boolean
        get() = favorite == "1"
        set(value) {
            favorite = if (value) "1" else "2"
        }

    override val type: ItemType
        get() = ItemType.PLAYLIST
}
