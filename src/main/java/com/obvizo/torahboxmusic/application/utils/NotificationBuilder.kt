/*
 * Wraps a NotificationCompat.Builder bound to one channel and exposes fluent setters that each
 * change the wrapped builder and return this. The init block derives the channel id as package
 * name, a dash, then the channel name, and on Android 8.0 and later also registers a silent
 * channel under that same id. Setters may be called in any order, but build and notify must come
 * last. Both reapply the stored small icon, auto-cancel and default priority before building, so
 * those three settings cannot be changed from outside.
 */
package com.obvizo.torahboxmusic.application.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.ActionReceiver
import com.obvizo.torahboxmusic.application.extensions.putObject

class NotificationBuilder(
    val context: Context,
    private val channel: Channel
) {

    /**************
     * PROPERTIES *
     **************/
    var notification: NotificationCompat.Builder
    /**
     * Stored separately so setDefaultParams can reapply it at build time; the launcher icon is
     * used unless addSmallIcon replaces it.
     */
    private var smallIcon = R.mipmap.ic_launcher

    /********
     * WITH *
     ********/

    fun setTitle(title: String): NotificationBuilder {
        notification.setContentTitle(title)
        return this
    }

    fun setMessage(message: String): NotificationBuilder {
        notification.setContentText(message)
        return this
    }

    fun setStyle(style: NotificationCompat.Style): NotificationBuilder {
        notification.setStyle(style)
        return this
    }

    fun isOnGoing(isOnGoing: Boolean): NotificationBuilder {
        notification.setOngoing(isOnGoing)
        return this
    }

    fun vibration(pattern: LongArray): NotificationBuilder {
        notification.setVibrate(pattern)
        return this
    }

    /**
     * The request code is the action's value, so actions with distinct values get separate
     * PendingIntents. FLAG_UPDATE_CURRENT makes a later action with the same value replace the
     * extras of the earlier one. The action's name becomes the button label.
     */
    fun addAction(icon: Int, type: Pair<ActionReceiver.Action, Boolean>): NotificationBuilder {
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            type.first.value,
            Intent(context, ActionReceiver::class.java).apply {
                putObject("action", type)
            },
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        notification.addAction(icon, type.first.name, pendingIntent)
        return this
    }

    fun addLargeIcon(bitmap: Bitmap): NotificationBuilder {
        notification.setLargeIcon(bitmap)
        return this
    }

    fun addSmallIcon(icon: Int): NotificationBuilder {
        smallIcon = icon
        notification.setSmallIcon(icon)
        return this
    }

    /**
     * Tapping the notification opens activity T, bringing an existing task to the front rather
     * than starting another. init runs after the defaults, so it can add extras or override them.
     * Unlike the other setters it returns Unit, so it cannot be chained.
     */
    inline fun <reified T> addIntent(noinline init: ((Intent) -> Unit)? = null) {
        val intent = Intent(context, T::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        init?.invoke(intent)

        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        notification.setContentIntent(pendingIntent)
    }

    /***********
     * BUILDER *
     ***********/
    fun build(): Notification {

        // Runs last, so the launcher icon is used unless addSmallIcon gave one, and auto-cancel is
        // always on.
        setDefaultParams()

        return notification.build()
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    fun notify(id: Int) {
        setDefaultParams()

        NotificationManagerCompat.from(context).apply {
            notify(id, notification.build())
        }
    }

    /**********
     * HELPER *
     **********/
    private fun setDefaultParams() {
        // On Android 8.0 and later the channel's importance decides how the notification is shown,
        // and this priority only matters on older versions.
        notification.apply {
            setSmallIcon(smallIcon)
            setAutoCancel(true)
            priority = NotificationCompat.PRIORITY_DEFAULT
        }
    }

    /**
     * Sound is disabled on the channel itself. Creating a channel whose id already exists does not
     * change its importance; the system keeps the first value.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel
        val name = "${context.packageName}-${channel.name}"
        val notificationChannel = NotificationChannel(name, channel.name, channel.importance.value).apply {
            description = channel.description
            setSound(null, null)
            setShowBadge(channel.isShowBadge)
        }

        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(notificationChannel)
    }

    class Channel(
        val name: String,
        val description: String,
        val importance: Importance,
        val isShowBadge: Boolean = false
    ) {
        /**
         * The values equal the NotificationManager.IMPORTANCE_* constants and are passed straight
         * to NotificationChannel.
         */
        enum class Importance(val value: Int) {
            NONE(0),
            MIN(1),
            LOW(2),
            DEFAULT(3),
            HIGH(4),
            MAX(5)
        }

        companion object
    }

    /********
     * INIT *
     ********/
    init {
        // For example, a package named a.b with a channel named player gives the id a.b-player,
        // the same id used by createNotificationChannel.
        val channelId = "${context.packageName}-${channel.name}"
        notification = NotificationCompat.Builder(context, channelId)

        // NotificationChannel exists only from API 26; on older versions the id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }
}
