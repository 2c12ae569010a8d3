/*
 * Koin module that wires the app's dependencies: repositories and the app state manager are built
 * fresh on each request, with constructor arguments resolved by type from this graph, while the
 * API client and network state are single shared instances.
 */
package com.garnelia.player.di

import com.garnelia.player.managers.AppStateManager
import com.garnelia.player.managers.AppStateManagerImpl
import com.garnelia.player.repository.api.ProconAPIInterface
import com.garnelia.player.repository.api.ProconApiClient
import com.garnelia.player.repository.domain.AuthRepo
import com.garnelia.player.repository.domain.AuthRepoImpl
import com.garnelia.player.repository.domain.DeviceInfoRepo
import com.garnelia.player.repository.domain.DeviceInfoRepoIml
import com.garnelia.player.repository.domain.PlaylistRepo
import com.garnelia.player.repository.domain.PlaylistRepoImpl
import com.garnelia.player.repository.domain.RegisterRepo
import com.garnelia.player.repository.domain.RegisterRepoImpl
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.utils.network_state.NetworkState
import com.garnelia.player.utils.network_state.NetworkStateImpl
import org.koin.dsl.module

val applicationModule = module {

	// As a factory, Koin caches nothing here and calls shared() on every injection.
	factory<PreferenceUtils> { PreferenceUtils.shared() }

	single<ProconAPIInterface> {
		// Created lazily on first request, then reused by every repository needing it.
		ProconApiClient.proconAPI()
	}

	factory<AuthRepo> { AuthRepoImpl(localSource = get(), remoteSource = get()) }
	// This module defines no Context, so one must be registered when Koin starts.
	factory<DeviceInfoRepo> { DeviceInfoRepoIml(context = get(), localSource = get()) }

	// Each positional get() resolves by the parameter's declared type, and a type without any
	// definition throws when this factory runs.
	factory<RegisterRepo> { RegisterRepoImpl(get(), get(), get(), get()) }

	factory<PlaylistRepo> {
		PlaylistRepoImpl(
				get(),
				get(),
				get(),
				get()
		)
	}

	// Every injection gets a new instance, so state kept in its fields isn't shared between
	// callers.
	factory<AppStateManager> { AppStateManagerImpl(get(), get(), get()) }

	//CONFIG
	single<NetworkState> { NetworkStateImpl(context = get()) }
}
