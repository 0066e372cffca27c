/*
 * Callback for a long press on a list item, giving its position and view.
 */
package com.obvizo.torahboxmusic.application.utils

import android.view.View

interface OnLongItemClickListener {

    fun onLongItemClicked(position: Int, view: View)

}
