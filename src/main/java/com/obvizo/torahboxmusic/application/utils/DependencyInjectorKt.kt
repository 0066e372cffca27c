/*
 * Reified shortcuts that supply T's Java class to register and resolve; the top-level resolve
 * wraps that class in a Resolving.
 */
package com.obvizo.torahboxmusic.application.utils

inline fun <reified T : Any> Resolver.resolve(): T = resolve(T::class.java)

inline fun <reified T : Any> Container.register(instanceType: DependencyFactory.InstanceType = DependencyFactory.InstanceType.NEW, noinline apply: (Resolver) -> T) =
    register(T::class.java, instanceType, apply)

inline fun <reified T : Any> resolve(): Resolving<T> = Resolving(T::class.java)
