/*
 * Lists the kinds of section the app has and gives each a display title taken from Localizations.
 */
package com.obvizo.torahboxmusic.models

import com.obvizo.torahboxmusic.application.constants.Localizations

enum class CategoryType {
    PLAYLISTS,

    STYLES,
    AUTHORS,
    RANDOM,

    SEARCH,

    MUSIC,
    NONE;

    val title: String
        get() = when (this) {
            PLAYLISTS -> Localizations.playlists
            STYLES -> Localizations.styles
            AUTHORS -> Localizations.artistes
            RANDOM -> Localizations.discover
            SEARCH -> Localizations.search
            MUSIC -> Localizations.music
            // NONE has no localized title and maps to an empty string.
            NONE -> ""
        }
}
