/*
 * Reads a fixed set of interface strings from the app resources once, the first time the object is
 * used.
 */
package com.obvizo.torahboxmusic.application.constants

import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.App

/**
 * The strings are captured at first access and never read again. A later change of locale does not
 * reach them while the process lives.
 */
object Localizations {
    val remainingFormattedTime: String = App.resourses.getString(R.string.remainingFormattedTime)
    val playlists: String = App.resourses.getString(R.string.playlists)
    val styles: String = App.resourses.getString(R.string.styles)
    val artistes: String = App.resourses.getString(R.string.artistes)
    val discover: String = App.resourses.getString(R.string.discover)
    val titles: String = App.resourses.getString(R.string.titles)
    val search: String = App.resourses.getString(R.string.search)
    val music: String = App.resourses.getString(R.string.music)
}
