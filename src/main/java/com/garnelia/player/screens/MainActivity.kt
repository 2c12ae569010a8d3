/*
 * Runs a full-screen slide player that keeps the screen on, keeps the system bars hidden and shows
 * whatever the view model publishes. onCreate wires the buttons, then observes two LiveData
 * streams: viewState picks between a registration screen, a playlist error screen and a content
 * slide, and arrowAction carries a slide item plus a direction flag for manual paging. Each slide
 * becomes a fragment that replaces the one in contentContainer, and the pending-confirmation panel
 * is hidden whenever content shows. A hidden debug panel offers cache, retry, registration and
 * crash-report actions. An ANR watchdog records main-thread stalls and restarts the process.
 */
package com.garnelia.player.screens

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garnelia.player.CustomCountClickListener
import com.garnelia.player.R
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.RegisterResult
import com.garnelia.player.screens.adapters.ContentProvider
import com.garnelia.player.screens.adapters.SliderPageAdapter
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.cache.FileCache
import com.garnelia.player.utils.extensions.hide
import com.garnelia.player.utils.extensions.show
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {

    /**
     * Tracks whether the last toggle showed the debug panel, so the next toggle does the opposite.
     */
    var debugEnabled = false

    /**
     * Resolved lazily through Koin, so the view model is first created on its first use in
     * onCreate.
     */
    val viewModel: MainActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before configureUserActions and startObserving look up views by
        // id.
        setContentView(R.layout.activity_main_extended)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        hideStatusBar()
        // Hides the bars again whenever the fullscreen flag gets cleared, for example after the
        // user swipes them into view.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                hideStatusBar()
            }
        }
        configureUserActions()
        startObserving()
        startWatchDog()
    }

    private fun startWatchDog() {
        // The listener runs on the watchdog's own thread once the main thread stalls for about
        // 3500 ms. The restart is launched from a GlobalScope coroutine rather than the stuck main
        // thread, after a 500 ms delay.
        ANRWatchDog(3500)
            .setANRListener { error ->
                FirebaseCrashlytics.getInstance().recordException(error)
                GlobalScope.launch {
                    delay(500)
                    restartApp()
                }
            }
            .start()
    }

    override fun onResume() {
        super.onResume()
        hideStatusBar()
        // Checked on every resume, so the request is shown again each time the app returns without
        // the grant; 202 is the request code passed to the system.
        if (!checkPermission()) {
            requestPermission()
        }
    }

    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), 202)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideStatusBar()
    }

    private fun configureUserActions() {
        findViewById<Button>(R.id.nextSlideButton).setOnClickListener {
            viewModel.showNextSlide()
        }
        findViewById<Button>(R.id.prevSlideButton).setOnClickListener {
            viewModel.showPrevSlide()
        }
        findViewById<Button>(R.id.closeApp).setOnClickListener {
            // finish alone would leave the process alive; System.exit ends it as well.
            finish()
            System.exit(0)
        }
        findViewById<Button>(R.id.clearCache).setOnClickListener {
            FileCache.clearAllCachedData()
        }
        findViewById<Button>(R.id.resetRetries).setOnClickListener {
            viewModel.resetRetries()
        }
        findViewById<Button>(R.id.forseUpdatePlayerState).setOnClickListener {
            viewModel.forceCheckState()
        }

        findViewById<View>(R.id.closeContainer)
            .setOnClickListener(object : CustomCountClickListener(7) {

                override fun onTrippleClick(v: View?) {
                    toggleDebugViewState()
                }

            })

        findViewById<Button>(R.id.reportExeption).setOnClickListener {
            reportCustomExeption()
        }

        findViewById<Button>(R.id.registerAsNewPlayer).setOnClickListener {
            viewModel.forceRegister()
        }
        // Together with the touch listener that consumes every event, this means slides change
        // only through the view model, never by swiping.
        findViewById<ViewPager2>(R.id.slidePager).isUserInputEnabled = false
        findViewById<ViewPager2>(R.id.slidePager).setOnTouchListener { _, _ -> true }
        // disable pager scroll
    }

    private fun toggleDebugViewState() {
        if (debugEnabled) {
            debugEnabled = false
            findViewById<LinearLayout>(R.id.debugContainer).hide()
        } else {
            debugEnabled = true
            findViewById<LinearLayout>(R.id.debugContainer).show()
        }
    }

    private fun reportCustomExeption() {
        try {
            // Throwing and catching at once yields an exception with a real stack trace to record
            // as a non-fatal report.
            throw RuntimeException("ReportedExeption Crash")
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                this,
                "Exeption with logs was reported. Restarted App to send report",
                Toast.LENGTH_LONG
            ).show()
            restartApp()
        }
    }

    private fun restartApp() {
        //Restart application by starting it again
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task. The process is then
        // killed, so the new launch comes up in a new process. System.exit follows in case
        // execution continues.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    private fun hideStatusBar() {
        // Immersive sticky lets a swipe reveal the bars only for a moment before they hide again
        // without this listener resetting anything.
        window.decorView.apply {
            systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // Hide navigation bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Content goes under bars
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun enableNavButtons(enable: Boolean) {
        findViewById<Button>(R.id.nextSlideButton).isEnabled = enable
        findViewById<Button>(R.id.prevSlideButton).isEnabled = enable
    }

    private fun startObserving() {
        viewModel.viewState().observe(this, Observer { state ->
            enableNavButtons(false)
            when (state) {
                is AppViewState.RegisterState -> configureRegisterState(state)
                is AppViewState.ShowContent -> {
                    configureSlidePager()
                    // Content always enters with the next-slide animation, whatever the previous
                    // slide was.
                    val fr = ContentProvider.getFragmentFor(state.item)
                    showNextSlide(fr)
                    updateDebugInfo()
                    enableNavButtons(true)
                }
                is AppViewState.PlayListState -> configurePlayListState(state)
            }
        })

        viewModel.arrowAction().observe(this, Observer { pair ->
            AppLog.log("MainActivity", "slide number = ${viewModel.currentIndex}")
            val fr = ContentProvider.getFragmentFor(pair.first)
            // A true second value means forward: the new slide enters from the right. False enters
            // from the left. Button enablement is not touched here.
            if (pair.second) {
                showNextSlide(fr)
            } else {
                showPrevSlide(fr)
            }
            updateDebugInfo()
        })

    }

    fun updateDebugInfo() {
        // Slide texts are cleared first so stale slide details vanish when the list has no
        // SlideInfo. Device and app texts are only overwritten, and a later entry of the same type
        // wins.
        findViewById<TextView>(R.id.currentSlideInfo).text = ""
        findViewById<TextView>(R.id.currentSlide).text = ""
        viewModel.debugInfos().forEach {
            updateDebugInfo(it)
        }
    }

    private fun updateDebugInfo(info: DebugInfo) {
        if (info is DebugInfo.SlideInfo) {
            findViewById<TextView>(R.id.currentSlideInfo).text =
                "PlaylistId: ${info.playlistId} \n  ${info.description}"
            findViewById<TextView>(R.id.currentSlide).text =
                "SlideIndex: ${info.slideIndex} " +
                        "\n SlideNumber: ${info.slideNumber}" +
                        "\nContent Status: ${info.status}"
        } else if (info is DebugInfo.DeviceInfo) {
            findViewById<TextView>(R.id.deviceInfo).text =
                "Device Info: DeviceCode: ${info.deviceCode} \n deviceId: ${info.deviceId}"
        } else if (info is DebugInfo.AppInfo) {
            findViewById<TextView>(R.id.appInfo).text =
                "App Info: \n VersionName: ${info.versionName} \n VersionCode: ${info.versionCode}  "
        }
    }

    /**
     * Custom animations must be set before replace to apply to it. The fixed tag and replace keep
     * at most one slide fragment in the container.
     */
    public fun showNextSlide(fr: Fragment) {
        findViewById<RelativeLayout>(R.id.pendingConfirmationContainer).hide()
        findViewById<FrameLayout>(R.id.contentContainer).show()
        val ft = supportFragmentManager.beginTransaction()
        ft.setReorderingAllowed(true)
        ft.setCustomAnimations(R.anim.slide_in_fom_right, R.anim.slide_out_to_left)
        ft.replace(R.id.contentContainer, fr, "SlideFragment")
        postponeEnterTransition()
        // Allowing state loss keeps a commit after onSaveInstanceState from throwing; a lost
        // transaction just means the slide is not restored.
        ft.commitAllowingStateLoss()
    }

    /**
     * Mirrors showNextSlide, but with left-entering and right-exiting animations.
     */
    public fun showPrevSlide(fr: Fragment) {
        findViewById<RelativeLayout>(R.id.pendingConfirmationContainer).hide()
        findViewById<FrameLayout>(R.id.contentContainer).show()
        val ft = supportFragmentManager.beginTransaction()
        ft.setReorderingAllowed(true)
        ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
        ft.replace(R.id.contentContainer, fr, "SlideFragment")
        postponeEnterTransition()
        ft.commitAllowingStateLoss()
    }

    private fun configureSlidePager() {
        findViewById<FrameLayout>(R.id.contentContainer).show()
        findViewById<RelativeLayout>(R.id.pendingConfirmationContainer).hide()
    }

    /**
     * Resets the content area before an error or registration screen. It disables paging, hides
     * both containers, gives the pager an empty adapter and clears the slide texts before
     * refreshing the remaining debug info.
     */
    private fun invalidateSlidePager() {
        enableNavButtons(false)
        findViewById<FrameLayout>(R.id.contentContainer).hide()
        findViewById<ViewPager2>(R.id.slidePager).hide()
        findViewById<ViewPager2>(R.id.slidePager).adapter =
            SliderPageAdapter(emptyList(), this)
        findViewById<TextView>(R.id.currentSlide).text = ""
        findViewById<TextView>(R.id.currentSlideInfo).text = ""
        updateDebugInfo()
    }

    private fun configureRegisterState(state: AppViewState.RegisterState) {
        invalidateSlidePager()
        findViewById<RelativeLayout>(R.id.pendingConfirmationContainer).show()
        findViewById<TextView>(R.id.deviceCodeInfoLabel).setText(R.string.device_code_disclaimer)
        // The device code is shown with a trailing space so the user can read it out during
        // confirmation.
        findViewById<TextView>(R.id.deviceCodeLabel).text = "${state.deviceInfo.deviceCode} "
        when (val result = state.result) {
            is RegisterResult.Success -> {
                AppLog.log("RegisterResult", "Success")
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.register_waiting_to_confirm)
            }
            is RegisterResult.OfflineError -> {
                AppLog.log("RegisterResult", "OfflineError")
                findViewById<TextView>(R.id.statusLabel).text = getString(R.string.register_offline_error)
            }
            is RegisterResult.NetworkError -> {
                AppLog.log("RegisterResult", "NetworkError")
                // The message and code from the result fill the placeholders of the string
                // resource, in that order.
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.register_network_error, result.msg, result.code)
            }
            else -> {}
        }
    }

    private fun configurePlayListState(state: AppViewState.PlayListState) {
        invalidateSlidePager()
        findViewById<RelativeLayout>(R.id.pendingConfirmationContainer).show()
        findViewById<TextView>(R.id.deviceCodeInfoLabel).setText(R.string.playlist_error_disclaimer)
        // The device code label is blanked because this screen reuses the registration panel for
        // playlist errors.
        findViewById<TextView>(R.id.deviceCodeLabel).text = ""
        val result = state.result
        when (result) {
            is PlayListResult.OfflineError -> {
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.playlist_offline_error)
            }

            is PlayListResult.NetworkError -> {
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.playlist_network_error, result.msg, result.code)
            }

            is PlayListResult.NotAssignedOrEmpty -> {
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.playlist_empty_or_not_assigned_msg)
            }

            is PlayListResult.Disconnected -> {
                findViewById<TextView>(R.id.statusLabel).text =
                    getString(R.string.playlist_disconnected_msg)
            }
            else -> {
                // Any unmatched result clears the status, unlike the registration screen, which
                // keeps the old text.
                findViewById<TextView>(R.id.statusLabel).text = ""
            }
        }
    }
}
