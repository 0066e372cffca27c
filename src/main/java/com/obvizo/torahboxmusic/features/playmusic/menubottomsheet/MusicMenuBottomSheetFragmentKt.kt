/*
 * Builds the sheet for a music by putting it into a one-entry arguments Bundle under IMUSIC, the
 * key the fragment later reads and parses with Gson.
 */
@file:JvmName("MusicMenuBottomSheetFragmentKt")

package com.obvizo.torahboxmusic.features.playmusic.menubottomsheet

import android.os.Bundle
import com.obvizo.torahboxmusic.application.extensions.putObject as putJsonObject
import com.obvizo.torahboxmusic.models.music.Music

fun MusicMenuBottomSheetFragment.Companion.create(music: Music) = MusicMenuBottomSheetFragment().apply {
    arguments = Bundle(1).apply {
        putJsonObject(IMUSIC, music)
    }
}
