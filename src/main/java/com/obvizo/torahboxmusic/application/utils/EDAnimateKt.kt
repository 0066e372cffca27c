/*
 * Wraps the receiver view in a new EDAnimate on each call.
 */
package com.obvizo.torahboxmusic.application.utils

import android.view.View

fun View.edAnimate() = EDAnimate(this)
