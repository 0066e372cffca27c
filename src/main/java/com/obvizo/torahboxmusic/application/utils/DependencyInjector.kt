/*
 * Keeps dependencies in two maps keyed by the class's simple name. NEW registrations store the
 * factory and run it on each resolve, while SINGLE ones run it once and cache the result. The
 * first registration of a name wins, and later ones are ignored.
 */
package com.obvizo.torahboxmusic.application.utils

class DependencyInjector: Resolver,
    Container {

    private val services: HashMap<String, () -> Any?> = hashMapOf()
    private val uniqueInstanceServices: HashMap<String, Any> = hashMapOf()

    override fun init(apply: Container.() -> Unit) {
        apply()
    }

    override fun <T> register(
        clazz: Class<T>,
        instanceType: DependencyFactory.InstanceType,
        apply: (Resolver) -> T
    ) {
        val key = clazz.simpleName
        if (!isExistIn(services, key) && !isExistIn(
                uniqueInstanceServices,
                key
            )
        ) {
            if(instanceType == DependencyFactory.InstanceType.NEW) {
                services[key] = {
                    apply(this)
                }
            } else {
                // The factory runs here at registration, so it can only resolve earlier
                // registrations.
                uniqueInstanceServices[key] = apply(this) as Any
            }
        }
    }

    private fun<T: Any?> isExistIn(services: HashMap<String, T>, key: String) = services.filter { it.key == key }.toMutableMap().isNotEmpty()

    override fun <T> resolve(type: Class<T>): T {
        val key = type.simpleName
        // An unknown name gives null, cast unchecked to T.
        return (services[key]?.invoke() ?: uniqueInstanceServices[key]) as T
    }
}
