/*
 * Resolves a few colour resources to ints once, on first access to TBColor, through App.resourses
 * with no theme.
 */
package com.obvizo.torahboxmusic.application.constants

import androidx.core.content.res.ResourcesCompat

import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.App

object TBColor {
    /**
     * App.resourses must already be available whenever TBColor is first touched.
     */
    val black = ResourcesCompat.getColor(App.resourses, R.color.black, null)
    val accent = ResourcesCompat.getColor(App.resourses, R.color.colorAccent, null)
    val primary = ResourcesCompat.getColor(App.resourses, R.color.colorPrimary, null)
    val sheetMenu = ResourcesCompat.getColor(App.resourses, R.color.bottomSheetBackgroundColor, null)
    val disableGrey = ResourcesCompat.getColor(App.resourses, R.color.disabledGrey, null)
}
