/*
 * Loads cover images with Picasso into rounded, white-bordered image views, and builds the
 * playback control notification. displayControlNotification posts the notification twice: first at
 * once with the placeholder bitmap, then again with the downloaded large image once Picasso
 * delivers it. Both posts go through displayNotification, which passes the same id to notify each
 * time.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.ActionReceiver
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.player
import com.obvizo.torahboxmusic.application.utils.NotificationBuilder
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.models.music.Music
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.squareup.picasso.Transformation

/**
 * The default radius is 6f.toDp, so at density 2.0 the corners get a radius of 12.5.
 */
fun Context.loadCoverFrom(url: String?, intoImageView: ImageView, placeholder: Drawable? = Drawables.placeholder, radius: Float = 6f.toDp) {

    val transformation = RoundedTransformationBuilder()
        .borderColor(Color.WHITE)
        .borderWidth(2.toDp.toFloat())
        .cornerRadius(radius)
        .oval(false)
        .build()

    // A null or empty url loads the bundled ics_placeholder resource with the same rounded
    // transformation.
    if (url?.isNotEmpty() == true)
        Picasso.get().load(url).fit().transform(transformation).into(intoImageView)
    else
        Picasso.get().load(R.drawable.ics_placeholder).fit().transform(transformation).into(intoImageView)
}

fun Context.displayControlNotification(music: Music, isPlaying: Boolean) {
    // Posts right away with the placeholder so that controls appear before the cover has loaded.
    displayNotification(this, music, isPlaying, Drawables.placeholder?.toBitmap())

    Picasso.get()
        .load(music.imageLargeURL)
        .into(object : Target {
            // If the download fails, the placeholder version of the notification stays in place.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = Unit
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
            // On success the whole notification is rebuilt with the loaded bitmap rather than
            // patched.
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) { displayNotification(this@displayControlNotification, music, isPlaying, bitmap) }
        })
}

private fun displayNotification(context: Context, music: Music, isPlaying: Boolean, bitmap: Bitmap?) =
    NotificationBuilder(context, NotificationBuilder.Channel.player).apply {
        setTitle(music.title)
        setMessage(music.author)

        setStyle(androidx.media.app.NotificationCompat.MediaStyle())

        vibration(longArrayOf())

        // A null bitmap, such as a missing placeholder, leaves the notification without a large
        // icon.
        bitmap?.let { addLargeIcon(it) }

        addAction(R.drawable.ics_previous_notification, Pair(ActionReceiver.Action.PREVIOUS, false))
        // The middle action shows the pause icon while playing and the play icon otherwise, and
        // both send PLAY_PAUSE.
        addAction(if (isPlaying) R.drawable.ics_pause_notification else R.drawable.ics_play_notification, Pair(ActionReceiver.Action.PLAY_PAUSE, false))
        addAction(R.drawable.ics_next_notification, Pair(ActionReceiver.Action.NEXT, false))

        val intent = Intent(this.context, MainActivity::class.java)
        // These flags bring a running MainActivity to the front rather than stacking a new copy,
        // and NEW_TASK is needed to start an activity from a non-activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        notification.setContentIntent(pendingIntent)

        // An ongoing notification cannot be swiped away while playback controls are shown.
        isOnGoing(true)

        notify(1)
    }
