/*
 * Click listener that calls onDoubleClick when two clicks come closer together than the
 * qualification time in milliseconds.
 */
package com.obvizo.torahboxmusic.application.utils

import android.os.SystemClock
import android.view.View

abstract class DoubleClickListener constructor(private val doubleClickQualificationTime: Long = 200) : View.OnClickListener {
        // Elapsed realtime of the previous click
        private var timestampLastClick:Long = 0

    override fun onClick(v: View) {
            if (SystemClock.elapsedRealtime() - timestampLastClick < doubleClickQualificationTime) {
                onDoubleClick(v)
            }
            // Updated on every click, so clicks at 1000, 1150 and 1300 ms trigger twice.
            timestampLastClick = SystemClock.elapsedRealtime()
        }

        abstract fun onDoubleClick(v: View)
    }
