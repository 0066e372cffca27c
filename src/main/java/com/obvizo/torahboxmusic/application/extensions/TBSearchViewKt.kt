package com.obvizo.torahboxmusic.application.extensions

import androidx.appcompat.widget.SearchView

/**
 * Calls onChange with the query on every edit; replaces any query text listener already set.
 */
fun SearchView.onTextChange(onChange: (String) -> Unit) {
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean = false

        override fun onQueryTextChange(newText: String?): Boolean {
            onChange(newText ?: "")
            return true
        }
    })
}
