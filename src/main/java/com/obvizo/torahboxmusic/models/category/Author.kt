/*
 * A Gson model of an author entry, shown through HasCategory as ItemType.AUTHOR, that turns the
 * string favorite flag from the JSON into a Boolean.
 */
package com.obvizo.torahboxmusic.models.category

import com.obvizo.torahboxmusic.application.constants.ItemType
import com.google.gson.annotations.SerializedName

data class Author(
    @SerializedName("id")
    override val id: String,
    @SerializedName("title")
    override val title: String,
    @SerializedName("level")
    val level: String,
    @SerializedName("count")
    val count: String,
    @SerializedName("favoris")
    private var favorite: String,
    @SerializedName("image")
    override val imageURL: String?
) : HasCategory {

    /**
     * Only "1" reads as favorite, and setting false writes "2", so any other stored value also
     * reads as false.
     */
    override var isFavorite: Boolean
        get() = favorite == "1"
        set(value) {
            favorite = if (value) "1" else "2"
        }

    override val type: ItemType
        get() = ItemType.AUTHOR
}
