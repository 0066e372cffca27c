package com.obvizo.torahboxmusic.application.extensions

import android.view.View

/**
 * GONE when true, VISIBLE when false.
 */
fun View.setGone(isGone: Boolean) {
    visibility = if (isGone) View.GONE else View.VISIBLE
}

/**
 * INVISIBLE when true, VISIBLE when false: the view keeps its space.
 */
fun View.setHidden(isHidden: Boolean) {
    visibility = if (isHidden) View.INVISIBLE else View.VISIBLE
}

fun View.isGone(): Boolean = visibility == View.GONE

fun View.isHidden(): Boolean = visibility == View.INVISIBLE
