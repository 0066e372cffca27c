/*
 * Colors and bolds every case-insensitive occurrence of a literal string in a TextView's text. It
 * matches on a lowercased copy of the text and puts spans at the same positions on a fresh
 * Spannable, which then replaces the view's text.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.Spannable.Factory
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.annotation.ColorInt
import java.util.Locale
import java.util.regex.Pattern

fun TextView.highlight(searchedText: String, @ColorInt color : Int = Color.RED) {
    // Returns early with the text and its existing styling untouched when there is no match.
    if(!text.toString().lowercase(Locale.getDefault()).contains(searchedText.lowercase(Locale.ROOT))) return
    var text = Factory.getInstance().newSpannable(text.toString())
    // The searched text is matched literally, not as a regular expression
    val pattern = Pattern.compile(Pattern.quote(searchedText.lowercase(Locale.getDefault())))
    val matcher = pattern.matcher(this.text.toString().lowercase(Locale.getDefault()))
    while (matcher.find()){
        text.setSpan(
            ForegroundColorSpan(color),
            matcher.start(),
            matcher.start() + searchedText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            matcher.start(),
            matcher.start() + searchedText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

    }

    setText(text)
}
