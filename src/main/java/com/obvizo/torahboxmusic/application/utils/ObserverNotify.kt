/*
 * Broadcasts a signal without data through a LiveData of Unit. postNotification switches to the
 * main thread and sets the value, which wakes every active observer. LiveData remembers that a
 * value was set, so an observer added after any post is called once right away.
 */
package com.obvizo.torahboxmusic.application.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ObserverNotify {
    private val liveData = MutableLiveData<Unit>()

    fun postNotification() {
        GlobalScope.launch(Dispatchers.Main) {
            // The value stays null, but LiveData dispatches on every set even when the value is
            // equal.
            liveData.value = liveData.value
        }
    }

    fun observeForever(observer: () -> Unit) {
        // The lambda gets a fresh wrapper that is never returned, so it can never be removed.
        liveData.observeForever { observer() }
    }

    /**
     * Registering the same instance again does nothing; pass it to removeObserver to stop it.
     */
    fun observeForever(observer: Observer<Unit>) = liveData.observeForever(observer)

    fun removeObserver(observer: Observer<Unit>) = liveData.removeObserver(observer)

    fun observe(owner: LifecycleOwner, observer: () -> Unit) {
        // Called only while the owner is at least started, and removed when it is destroyed.
        liveData.observe(owner, { observer() })
    }
}
