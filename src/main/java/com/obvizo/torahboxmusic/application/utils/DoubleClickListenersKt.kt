/*
 * Sets a click listener that runs the block on the clicked view upon a double click.
 */
package com.obvizo.torahboxmusic.application.utils

import android.view.View

fun View.setOnDoubleClickListener(onDoubleClick: View.() -> Unit) = this.setOnClickListener(object : DoubleClickListener() {
        override fun onDoubleClick(v: View) {
            onDoubleClick.invoke(v)
        }
    })
