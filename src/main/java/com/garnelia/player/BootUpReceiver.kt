/*
 * Opens the main screen whenever this receiver gets a broadcast, without checking the intent's
 * action.
 */
package com.garnelia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garnelia.player.screens.MainActivity

class BootUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val i = Intent(context, MainActivity::class.java)
        // A receiver's context has no activity task, so starting an activity from it needs this
        // flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
}
