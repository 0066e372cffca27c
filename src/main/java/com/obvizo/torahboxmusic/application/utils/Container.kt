/*
 * Registration side of injection: binds a class to a factory that receives a Resolver.
 */
package com.obvizo.torahboxmusic.application.utils

interface Container {
    fun <T> register(clazz: Class<T>, instanceType: DependencyFactory.InstanceType = DependencyFactory.InstanceType.NEW, apply: (Resolver) -> T)
}
