/*
 * Checks under Robolectric that a first start, with the server answering status 1 and a polling
 * interval, leaves ProconApplication.simpleCache set, keeps the screen on, asks for the storage
 * write permission and ends on the registration screen showing the device code.
 */
package com.garnelia.player

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.view.WindowManager
import com.garnelia.player.di.DIProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : PlayerTestBase() {

    @Test
    fun startShowsTheRegistrationScreenWithTheDeviceCode() {
        serve { json("""{"status":1,"pollingInterval":30000}""") }
        val activity = startActivity()

        assertNotNull(ProconApplication.simpleCache)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Idles until the label matches instead of asserting once, so the label may be set after
        // startActivity returns.
        idleUntil { activity.text(R.id.statusLabel) == activity.getString(R.string.register_waiting_to_confirm) }
        // The label must hold the device code followed by exactly one trailing space.
        assertEquals("${DIProvider.authRepo().deviceInfo().deviceCode} ", activity.text(R.id.deviceCodeLabel))
    }
}
