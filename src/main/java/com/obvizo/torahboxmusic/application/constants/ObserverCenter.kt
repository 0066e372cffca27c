/*
 * Exposes one process-wide set of notifier objects, one per app event, so every caller that reads
 * a given property gets the same instance. Events with no payload use ObserverNotify; the others
 * use ObserverNotifyWithData typed with their payload, such as Music, HasCategory, String or a
 * Pair.
 */
package com.obvizo.torahboxmusic.application.constants

import com.obvizo.torahboxmusic.application.utils.ObserverNotify
import com.obvizo.torahboxmusic.application.utils.ObserverNotifyWithData
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music

object ObserverCenter {

    /**
     * Each delegate is a Lazy, so its notifier is built on the first read of the matching property
     * and, under Kotlin's default synchronized mode, only once even if threads read it together.
     */
    private val moveMusicToBeTheNextOneDelegate = lazy { ObserverNotifyWithData<Music>() }
    private val favoriteStatusDidChangeDelegate = lazy { ObserverNotify() }
    private val toolbarLogoDidClickDelegate = lazy { ObserverNotify() }
    private val itemMustBeAddOrRemoveFromFavoriteDelegate = lazy { ObserverNotifyWithData<HasCategory>() }
    private val performSearchMusicWithTextDelegate = lazy { ObserverNotifyWithData<String>() }
    private val sendMusicLogDelegate = lazy { ObserverNotifyWithData<Music>() }
    /**
     * One Pair carries two values: the first is the CategoryType and the second the String.
     */
    private val getPlaylistForTypeDelegate = lazy { ObserverNotifyWithData<Pair<CategoryType, String>>() }
    private val toggleMusicDelegate = lazy { ObserverNotify() }
    private val playNextMusicDelegate = lazy { ObserverNotify() }
    private val playPreviousMusicDelegate = lazy { ObserverNotify() }
    private val selectedPlaylistSetDelegate = lazy { ObserverNotify() }
    private val newFCMTokenDidHandleDelegate = lazy { ObserverNotifyWithData<String>() }

    /**
     * Each getter returns the delegate's single instance on every read, never a new one.
     */
    val toggleMusic
        get() = toggleMusicDelegate.value
    val playNextMusic
        get() = playNextMusicDelegate.value
    val playPreviousMusic
        get() = playPreviousMusicDelegate.value
    val selectedPlaylistSet
        get() = selectedPlaylistSetDelegate.value
    val toolbarLogoDidClick
        get() = toolbarLogoDidClickDelegate.value
    val moveMusicToBeTheNextOne
        get() = moveMusicToBeTheNextOneDelegate.value
    val favoriteStatusDidChange
        get() = favoriteStatusDidChangeDelegate.value
    val itemMustBeAddOrRemoveFromFavorite
        get() = itemMustBeAddOrRemoveFromFavoriteDelegate.value
    val performSearchMusicWithText
        get() = performSearchMusicWithTextDelegate.value
    val sendMusicLog
        get() = sendMusicLogDelegate.value
    val getPlaylistForType
        get() = getPlaylistForTypeDelegate.value
    val newFCMTokenDidHandle
        get() = newFCMTokenDidHandleDelegate.value
}
