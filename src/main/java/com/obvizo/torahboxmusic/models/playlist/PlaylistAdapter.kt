/*
 * Gson deserializer that builds a Playlist field by field so that a response lacking keys still
 * yields a Playlist with defaults. Only the item list and the metadata are handed back to the Gson
 * context; the scalar fields are read directly from the JSON object.
 */
package com.obvizo.torahboxmusic.models.playlist

import com.obvizo.torahboxmusic.models.music.Music
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PlaylistAdapter: JsonDeserializer<Playlist> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Playlist {
        val objectData = json?.asJsonObject

        // An absent key makes get return null, so the Elvis falls back: title and total become "",
        // and nextPage becomes 0.
        val title = objectData?.get("title")?.asString ?: ""

        val total = objectData?.get("total")?.asString ?: ""

        val nextPage = objectData?.get("nextPage")?.asInt ?: 0

        // The anonymous TypeToken keeps the List<Music> element type at runtime so Gson builds
        // Music objects; absent items or a null context give an empty list.
        val items = context?.deserialize<List<Music>>(
            objectData?.get("items"),
            object: TypeToken<List<Music>>(){}.type
        ) ?: listOf()

        // A malformed "meta" entry is ignored rather than failing the whole playlist
        val meta = try {
            context?.deserialize<Playlist.Metadata>(objectData?.get("meta")?.asJsonObject, Playlist.Metadata::class.java)
        } catch (e: java.lang.Exception) {
            null
        }

        return Playlist(
            title,
            total,
            nextPage,
            meta,
            items
        )
    }
}
