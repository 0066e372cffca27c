/*
 * One page of a playlist response with title, total, next page number, optional metadata and music
 * items. The JsonAdapter annotation makes Gson build it through PlaylistAdapter.
 */
package com.obvizo.torahboxmusic.models.playlist

import com.obvizo.torahboxmusic.models.music.Music
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(PlaylistAdapter::class)
data class Playlist(
    @SerializedName("title")
    val title: String,

    @SerializedName("total")
    var total: String,

    @SerializedName("nextPage")
    var nextPage: Int,

    @SerializedName("meta")
    var metaData: Metadata?,

    @SerializedName("items")
    val musics: List<Music>
) {

    /**
     * Holds only an integer id; stays null on the playlist when absent or unreadable.
     */
    data class Metadata(
        @SerializedName("id")
        val id: Int
    )
}
