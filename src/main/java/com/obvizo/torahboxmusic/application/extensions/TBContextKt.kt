package com.obvizo.torahboxmusic.application.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the url (web or mailto) in the app that handles it.
 */
fun Context.openURL(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Lets the user pick an app to share the text with.
 */
fun Context.shareText(text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    startActivity(Intent.createChooser(intent, null))
}
