/*
 * Adds a player channel to the Channel companion, built anew with default importance on each read.
 */
package com.obvizo.torahboxmusic.application.constants

import com.obvizo.torahboxmusic.application.utils.NotificationBuilder

val NotificationBuilder.Channel.Companion.player: NotificationBuilder.Channel get() =
     NotificationBuilder.Channel("PLAYER", "Player channel", NotificationBuilder.Channel.Importance.DEFAULT)
