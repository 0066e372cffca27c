package com.obvizo.torahboxmusic.application.utils

/**
 * Resolving calls resolve once, lazily, so later container changes are not seen.
 */
public interface Resolver {
    /// Setup the container with its dependencies
    fun init(apply: Container.() -> Unit)

    /// Fetches an object of the specified class from the container
    fun <T> resolve(type: Class<T>): T
}
