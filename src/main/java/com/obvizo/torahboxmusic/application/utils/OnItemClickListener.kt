/*
 * Callback for a tap on a list item, giving its position and view.
 */
package com.obvizo.torahboxmusic.application.utils

import android.view.View

interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}
