package com.obvizo.torahboxmusic.application.extensions

import androidx.lifecycle.MutableLiveData

/**
 * Boolean only: a generic MutableLiveData(T) would clash with androidx's own MutableLiveData(value)
 * constructor in files that import both, which serves every other type.
 */
fun MutableLiveData(initial: Boolean): MutableLiveData<Boolean> = androidx.lifecycle.MutableLiveData(initial)

/**
 * Sets the same value again, so observers hear about a value mutated in place. Main thread only.
 */
fun <T> MutableLiveData<T>.notifyObserver() {
    value = value
}
