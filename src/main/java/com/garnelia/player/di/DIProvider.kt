/*
 * Lets code that is not injected fetch objects from Koin's root scope. Each call looks up the
 * AuthRepo, Context or AppStateManager registered there, so Koin must already be started.
 */
package com.garnelia.player.di

import android.content.Context

import com.garnelia.player.managers.AppStateManager
import com.garnelia.player.repository.domain.AuthRepo

import org.koin.core.KoinComponent

object DIProvider : KoinComponent {
    @Suppress("SpellCheckingInspection")
    fun authRepo(): AuthRepo = getKoin()._scopeRegistry.rootScope.get()
    @Suppress("SpellCheckingInspection")
    fun appContext(): Context = getKoin()._scopeRegistry.rootScope.get()
    @Suppress("SpellCheckingInspection")
    fun appStateManager(): AppStateManager = getKoin()._scopeRegistry.rootScope.get()
}
