/*
 * Gives fragments a common base: it injects the network state and the activity-scoped view model,
 * offers a main-thread coroutine scope built on one Job, and logs its start, resume, pause, stop,
 * view-destroy and destroy callbacks under one tag. Each created view first records a loading
 * status in the shared view model and asks a hosting MainActivity to refresh its debug info. The
 * Job lives until onDestroy, so work in uiScope outlives view destruction and ends only with the
 * fragment.
 */
package com.garnelia.player.screens.slider

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.garnelia.player.screens.MainActivity
import com.garnelia.player.screens.MainActivityViewModel
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.network_state.NetworkState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.koin.android.ext.android.inject
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.scope.Scope

open class BaseFragment : Fragment() {

    val networkState: NetworkState by inject()
    val mainActivityViewModel by sharedViewModel<MainActivityViewModel>()

    val job = Job() // for handling multiple coroutines under one roof
    val uiScope = CoroutineScope(Dispatchers.Main + job) // as a scope of coroutine on UI thread
    val lifeCyclecScope: Scope by lazy { lifecycleScope }

    companion object {
        const val LC_TAG = "LC_TAG"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setContentErrorMsg("Loading...")
        (activity as? MainActivity)?.updateDebugInfo()
    }

    override fun onResume() {
        super.onResume()
        lcLog("onResume")
    }

    override fun onPause() {
        super.onPause()
        lcLog("onPause")
    }

    override fun onStart() {
        super.onStart()
        lcLog("onStart")
    }

    override fun onStop() {
        super.onStop()
        lcLog("onStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lcLog("onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel() // cancel the jobs running in the job
        lcLog("onDestroy")
    }

    fun lcLog(lcMethod: String) {
        // E.g. " onResume : com.garnelia.player.screens.slider.ImageFragment \n " followed by the
        // fragment's toString.
        val message = " $lcMethod : ${javaClass.canonicalName} \n ${toString()}"
        AppLog.log(LC_TAG, message)
    }

    fun setContentErrorMsg(msg: String) {
        // The status is stored on the view model shared with the activity, so the latest message
        // from any fragment replaces the previous one.
        mainActivityViewModel.currentSlideContentStatus = msg
        (activity as? MainActivity)?.updateDebugInfo()
    }
}
