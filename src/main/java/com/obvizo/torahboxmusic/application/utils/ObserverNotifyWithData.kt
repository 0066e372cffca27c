/*
 * Broadcasts values of type T to observers through LiveData. postNotification sets the value on
 * the main thread, so it can be called from any thread. Because LiveData keeps the last value, an
 * observer added later immediately receives the most recent data.
 */
package com.obvizo.torahboxmusic.application.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ObserverNotifyWithData<T> {
    private val liveData = MutableLiveData<T>()

    /**
     * Posts made in quick succession each run in order on the main thread, and every one is
     * dispatched.
     */
    fun postNotification(data: T) {
        GlobalScope.launch(Dispatchers.Main) {
            liveData.value = data
        }
    }

    fun observeForever(observer: (T) -> Unit) {
        // The wrapper Observer is never returned, so this registration cannot be removed.
        liveData.observeForever { observer(it) }
    }

    /**
     * Registering the same instance again does nothing; pass it to removeObserver to stop it.
     */
    fun observeForever(observer: Observer<T>) = liveData.observeForever(observer)

    fun removeObserver(observer: Observer<T>) = liveData.removeObserver(observer)

    fun observe(owner: LifecycleOwner, observer: (T) -> Unit) {
        liveData.observe(owner, { observer(it) })
    }
}
