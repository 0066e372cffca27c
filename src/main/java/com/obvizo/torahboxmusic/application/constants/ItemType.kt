/*
 * Names four item kinds, each paired with a lowercase string value.
 */
package com.obvizo.torahboxmusic.application.constants

enum class ItemType(val value: String) {
    MUSIC("music"),
    PLAYLIST("playlist"),
    AUTHOR("author"),
    ELSE("else")
}
