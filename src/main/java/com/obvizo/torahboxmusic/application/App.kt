/*
 * Stores the application, its resources and its context in static fields at startup, then
 * initializes the shared dependency container.
 */
package com.obvizo.torahboxmusic.application

import android.app.Application
import android.content.Context
import android.content.res.Resources
import com.obvizo.torahboxmusic.application.utils.DependencyFactory

class App: Application() {

    companion object {
        lateinit var instance: Application
        lateinit var resourses: Resources
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Drawables and Localizations read resourses when first used, so it must be set first.
        resourses = resources
        context = applicationContext
        DependencyFactory.container.init(dependencies)
    }

}
