package com.obvizo.torahboxmusic.application.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ObserverNotify {
    private val liveData = MutableLiveData<Unit>()

    fun postNotification() {
        // LiveData.setValue must run on the main thread, so the call hops there.
        GlobalScope.launch(Dispatchers.Main) {
            // Reassigning the same value still notifies every active observer.
            liveData.value = liveData.value
        }
    }

    fun observeForever(observer: () -> Unit) {
        liveData.observeForever { observer() }
    }

    fun observe(owner: LifecycleOwner, observer: () -> Unit) {
        liveData.observe(owner, { observer() })
    }
}
