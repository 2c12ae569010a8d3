/*
 * Registers MainActivityViewModel with Koin, taking its constructor argument from the graph.
 */
package com.garnelia.player.di

import com.garnelia.player.screens.MainActivityViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val activityModule = module() {
    viewModel { MainActivityViewModel(get()) }
}
