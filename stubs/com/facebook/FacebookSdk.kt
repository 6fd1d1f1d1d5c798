// Stand-in for the Facebook SDK (an ad and sign-in service: not rebuilt), with only the members that
// FacebookPlugin calls. As the SDK does, it keeps the application context from its first use.
package com.facebook

import android.content.Context

object FacebookSdk {
    lateinit var applicationContext: Context
        internal set

    /** This stand-in logs only the events that it is handed, so there is no automatic logging to turn on. */
    fun setAutoLogAppEventsEnabled(flag: Boolean) {
    }
}
