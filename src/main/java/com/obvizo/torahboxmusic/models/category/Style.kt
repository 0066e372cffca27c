/*
 * Gson maps the JSON "id" and "title" keys onto HasCategory's id and title.
 */
package com.obvizo.torahboxmusic.models.category

import com.google.gson.annotations.SerializedName

data class Style(
    @SerializedName("id")
    override val id: String,

    @SerializedName("title")
    override val title: String
): HasCategory
