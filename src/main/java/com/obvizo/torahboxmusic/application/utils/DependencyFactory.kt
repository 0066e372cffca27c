package com.obvizo.torahboxmusic.application.utils

class DependencyFactory {
    /**
     * In DependencyInjector, SINGLE builds one instance at registration, and NEW builds one on
     * every resolve.
     */
    enum class InstanceType {
        SINGLE,
        NEW
    }

    companion object {

        /**
         * Shared resolver used to look up dependencies; it can be replaced with another one
         */
        var container: Resolver = DependencyInjector()
    }
}
