/*
 * Property delegate that resolves its service from DependencyFactory.container on first read and
 * returns that same instance on every later read.
 */
package com.obvizo.torahboxmusic.application.utils

import kotlin.reflect.KProperty

class Resolving<T>(private var service: Class<T>) {
    private val resolvedService by lazy {
        DependencyFactory.container.resolve(service)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return resolvedService
    }
}
