/*
 * A shared view of category-like items; by default an item has no image, has type ItemType.ELSE
 * and is not a favorite.
 */
package com.obvizo.torahboxmusic.models.category

import com.obvizo.torahboxmusic.application.constants.ItemType

interface HasCategory {
    val title: String
    val id: String
    val imageURL: String?
        get() = null
    val type: ItemType
        get() = ItemType.ELSE
    val isFavorite: Boolean
        get() = false
}
