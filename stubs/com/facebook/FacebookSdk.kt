// Stand-in for the Facebook SDK (an ad and sign-in service: not rebuilt), with only the members that
// FacebookPlugin calls. As the SDK does, it keeps the application context from its first use.
package com.facebook

import android.content.Context

object FacebookSdk {
    lateinit var applicationContext: Context
        internal set

    private var autoLogAppEventsEnabled = false

    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        autoLogAppEventsEnabled = flag
    }
}
