/*
 * Loads each player, playlist, favorite, edit and menu icon once from the app resources and keeps
 * it in a shared field.
 */
package com.obvizo.torahboxmusic.application.constants

import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.App

/**
 * All fields are loaded together the first time any one of them is read. App.resourses must be set
 * by then, or the lateinit read throws. Read the object only after App.onCreate has run.
 */
object Drawables {

    /**
     * Passing null as the theme means theme attributes inside the drawable are not resolved. Each
     * field is a single Drawable instance shared by every caller. Changing its tint, alpha or
     * bounds in one place therefore affects every view that holds it. The field is nullable, so
     * callers must handle a missing drawable.
     */
    val pause: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_pause, null)
    val play: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_play, null)
    val playLittle: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_play_little, null)
    val logo: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_tb_logo, null)
    val placeholder: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_placeholder, null)
    val addToAwaitingList: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.add_to_playlist, null)
    val addToAwaitingListLittle: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_add_to_playlist_little, null)
    val removeFromAwaitingList: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_remove_playlist, null)
    val removeFromAwaitingListLittle: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_remove_playlist_little, null)
    val favoriteOutlined: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.favorite_outlined_thin, null)
    val favoriteFilled: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.favorite_filled, null)
    val menu: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_dots_little, null)
    val add: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_add, null)
    val edit: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_edit, null)
    val favoriteLittle: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_favorite_toolbar, null)
    val favoriteFillLittle: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_favorite_filled_tab, null)
    val trash: Drawable? = ResourcesCompat.getDrawable(App.resourses, R.drawable.ics_trash, null)
}
