/*
 * Builds the app's object graph inside a Container. It registers one Retrofit-backed
 * TorahBoxService on a custom OkHttp client, the media player and background-task services, four
 * repositories built on that service, and the screen view models. Each registration pairs a class
 * with an InstanceType and a factory lambda, and each factory gets its collaborators by calling
 * resolve on the lambda's argument. Services and repositories use SINGLE. View models use NEW,
 * except GlobalController, which uses SINGLE and is resolved by every view model except
 * MyPlaylistViewModel.
 */
package com.obvizo.torahboxmusic.application

import com.obvizo.torahboxmusic.application.constants.Constants
import com.obvizo.torahboxmusic.application.utils.Container
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.favorites.FavoritesViewModel
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainViewModel
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistMusicViewModel
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistViewModel
import com.obvizo.torahboxmusic.features.playmusic.controlmusic.ControlMusicViewModel
import com.obvizo.torahboxmusic.features.playmusic.menubottomsheet.MusicMenuBottomSheetViewModel
import com.obvizo.torahboxmusic.features.playmusic.runningplaylist.RunningPlaylistViewModel
import com.obvizo.torahboxmusic.features.playmusic.selectedplaylist.SelectedPlaylistViewModel
import com.obvizo.torahboxmusic.features.registration.RegistrationViewModel
import com.obvizo.torahboxmusic.features.selectcategory.SelectCategoryViewModel
import com.obvizo.torahboxmusic.models.ad.ADRepository
import com.obvizo.torahboxmusic.models.category.CategoriesRepository
import com.obvizo.torahboxmusic.models.playlist.PlaylistRepository
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.backgroundtasks.BackgroundTasks
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerManager
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerService
import com.obvizo.torahboxmusic.services.networking.TorahBoxService
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Registers in three groups: services first, then repositories, which resolve TorahBoxService,
 * then view models. The view models resolve the repositories, MediaPlayerService and
 * GlobalController, and GlobalController itself resolves UserRepository from the repository group.
 */
val dependencies: (Container) -> Unit = { container ->
    registerServicesInto(container)
    registerRepositoriesInto(container)
    registerViewModelsInto(container)
}

private fun registerServicesInto(container: Container) {
    container.register(TorahBoxService::class.java, DependencyFactory.InstanceType.SINGLE) {
        // Request and response bodies may carry user data, so they are not logged
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // Read, write and connect all get a five-minute timeout, so a stalled call can hang for up
        // to that long before OkHttp fails it.
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(5.toLong(), TimeUnit.MINUTES)
            .writeTimeout(5.toLong(), TimeUnit.MINUTES)
            .connectTimeout(5.toLong(), TimeUnit.MINUTES)
            .addInterceptor(httpLoggingInterceptor)
            // The system property app.server (a URL such as http://127.0.0.1:8080/) sends every
            // request, the API's and the ad banner's, to that server; unset, the code's own
            // addresses stay.
            .addInterceptor { chain ->
                val request = chain.request()
                // The property is read on every request, so setting or clearing it while the app
                // runs takes effect on the next call. A value that is not a valid http or https
                // URL makes toHttpUrl throw, so the request fails instead of being sent.
                val localServer = System.getProperty("app.server")?.toHttpUrl()
                chain.proceed(if (localServer == null) request else request.newBuilder().url(
                    request.url.newBuilder().scheme(localServer.scheme).host(localServer.host).port(localServer.port).build()
                ).build())
            }
            .build()

        val gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()

        // Retrofit rejects a base URL that does not end in a slash, so
        // Constants.Networking.baseURL must keep its trailing slash. Endpoint paths declared on
        // TorahBoxService are resolved against it.
        Retrofit.Builder()
            .baseUrl(Constants.Networking.baseURL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TorahBoxService::class.java)
    }

    container.register(MediaPlayerManager::class.java, DependencyFactory.InstanceType.SINGLE) {
        MediaPlayerManager()
    }

    container.register(MediaPlayerService::class.java, DependencyFactory.InstanceType.SINGLE) {
        MediaPlayerService()
    }

    // BackgroundTasks takes the same TorahBoxService registration as the repositories, so it
    // shares the client and the app.server rerouting above.
    container.register(BackgroundTasks::class.java, DependencyFactory.InstanceType.SINGLE) {
        BackgroundTasks(
            networking = it.resolve(TorahBoxService::class.java)
        )
    }
}

private fun registerViewModelsInto(container: Container) {
    // GlobalController is registered here among the view models but uses SINGLE. Its factory needs
    // UserRepository, which registerRepositoriesInto adds before this function runs.
    container.register(GlobalController::class.java, DependencyFactory.InstanceType.SINGLE) {
        GlobalController(
            userManager = it.resolve(UserRepository::class.java)
        )
    }

    // MainViewModel is the only consumer of ADRepository and CategoriesRepository in this wiring.
    container.register(MainViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        MainViewModel(
            globalController = it.resolve(GlobalController::class.java),
            adRepository = it.resolve(ADRepository::class.java),
            categoriesRepository = it.resolve(CategoriesRepository::class.java)
        )
    }

    container.register(SelectedPlaylistViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        SelectedPlaylistViewModel(
            playlistRepository = it.resolve(PlaylistRepository::class.java),
            globalController = it.resolve(GlobalController::class.java)
        )
    }

    // ControlMusicViewModel is the only view model here that resolves MediaPlayerService.
    container.register(ControlMusicViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        ControlMusicViewModel(
            mediaPlayerService = it.resolve(MediaPlayerService::class.java),
            globalController = it.resolve(GlobalController::class.java)
        )
    }

    container.register(MusicMenuBottomSheetViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        MusicMenuBottomSheetViewModel(
            globalController = it.resolve(GlobalController::class.java)
        )
    }

    container.register(RunningPlaylistViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        RunningPlaylistViewModel(
            globalController = it.resolve(GlobalController::class.java)
        )
    }

    container.register(SelectCategoryViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        SelectCategoryViewModel(
            globalController = it.resolve(GlobalController::class.java),
            playlistRepository = it.resolve(PlaylistRepository::class.java)
        )
    }

    container.register(RegistrationViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        RegistrationViewModel(
            userRepository = it.resolve(UserRepository::class.java),
            globalController = it.resolve(GlobalController::class.java)
        )
    }

    container.register(FavoritesViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        FavoritesViewModel(
            globalController = it.resolve(GlobalController::class.java),
            playlistRepository = it.resolve(PlaylistRepository::class.java)
        )
    }

    // MyPlaylistViewModel is the one view model built without GlobalController and depends only on
    // PlaylistRepository.
    container.register(MyPlaylistViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        MyPlaylistViewModel(
            playlistRepository = it.resolve(PlaylistRepository::class.java)
        )
    }

    container.register(MyPlaylistMusicViewModel::class.java, DependencyFactory.InstanceType.NEW) {
        MyPlaylistMusicViewModel(
            globalController = it.resolve(GlobalController::class.java),
            playlistRepository = it.resolve(PlaylistRepository::class.java)
        )
    }
}

/**
 * Each of the four repositories is built from TorahBoxService alone, so they all share its
 * timeouts, Gson settings and request rerouting.
 */
private fun registerRepositoriesInto(container: Container) {
    container.register(PlaylistRepository::class.java, DependencyFactory.InstanceType.SINGLE) {
        PlaylistRepository(
            networking = it.resolve(TorahBoxService::class.java)
        )
    }

    container.register(ADRepository::class.java, DependencyFactory.InstanceType.SINGLE) {
        ADRepository(
            networking = it.resolve(TorahBoxService::class.java)
        )
    }

    container.register(CategoriesRepository::class.java, DependencyFactory.InstanceType.SINGLE) {
        CategoriesRepository(
            networking = it.resolve(TorahBoxService::class.java)
        )
    }

    container.register(UserRepository::class.java, DependencyFactory.InstanceType.SINGLE) {
        UserRepository(
            networking = it.resolve(TorahBoxService::class.java)
        )
    }
}
