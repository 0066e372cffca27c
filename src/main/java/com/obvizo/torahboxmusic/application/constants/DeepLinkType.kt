/*
 * Maps a pair of strings from a link to the kind of content it points to.
 */
package com.obvizo.torahboxmusic.application.constants

enum class DeepLinkType(val value: Pair<String, String>) {
    MUSIC(Pair("watch", "v")),
    AUTHOR(Pair("channel", "a")),
    PLAYLIST(Pair("playlist", "id")),
    CATEGORY(Pair("channel", "c"));

    companion object {
        /**
         * Matches both halves exactly, so ("channel", "c") gives CATEGORY, while ("channel", "x")
         * gives null.
         */
        fun init(value: Pair<String, String>): DeepLinkType? {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            return null
        }
    }
}
