package com.obvizo.torahboxmusic.application

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Receives playback actions as a JSON extra and forwards each one to the matching ObserverCenter
 * notification.
 */
class ActionReceiver: BroadcastReceiver() {

    enum class Action(val value: Int) {
        PLAY_PAUSE(1), PREVIOUS(2), NEXT(3)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            val res = intent.getStringExtra("action")
            // The "action" extra is a JSON-encoded Pair<Action, Boolean>. Gson decodes the enum by
            // its name, not by value (an unknown name gives null), and the Boolean half is never read.
            val listType: Type = object : TypeToken<Pair<Action, Boolean>>() {}.type
            val result = Gson().fromJson<Pair<Action?, Boolean>>(res, listType)
            result?.let {
               when(it.first) {
                   Action.PLAY_PAUSE -> ObserverCenter.toggleMusic.postNotification()
                   Action.NEXT -> ObserverCenter.playNextMusic.postNotification()
                   Action.PREVIOUS -> ObserverCenter.playPreviousMusic.postNotification()
                   else -> {}
               }
            }
        }
    }
}
