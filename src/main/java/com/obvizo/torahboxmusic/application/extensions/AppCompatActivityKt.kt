/*
 * Sets up an activity's toolbar as its action bar, switching between a title and a clickable logo
 * and between root and child navigation.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.ObserverCenter

fun AppCompatActivity.setActionBar(toolbar: Toolbar, isTitleShowed: Boolean, isRoot: Boolean) {
    setSupportActionBar(toolbar)

    supportActionBar?.setDisplayShowTitleEnabled(isTitleShowed)

    // setGone receives the same flag that turns the title on.
    findViewById<ImageView>(R.id.toolbarLogo).setGone(isTitleShowed)

    // The logo only gets a click listener when the title is hidden, and a click posts
    // toolbarLogoDidClick through ObserverCenter.
    if (!isTitleShowed)
        findViewById<ImageView>(R.id.toolbarLogo).setOnClickListener {
            ObserverCenter.toolbarLogoDidClick.postNotification()
        }

    supportActionBar?.apply {
        setDisplayHomeAsUpEnabled(!isRoot)
        setDisplayShowHomeEnabled(!isRoot)

        // Set only when supportActionBar is non-null, so the navigation icon, which root screens
        // do not show, closes the activity.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}

/**
 * Reports RESULT_OK to the screen that started this one, then closes.
 */
fun Activity.returnDataAndFinish() {
    setResult(Activity.RESULT_OK)
    finish()
}
