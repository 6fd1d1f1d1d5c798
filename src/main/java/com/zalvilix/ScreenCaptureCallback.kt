package com.zalvilix

import android.app.Activity

/**
 * The one screen-capture callback that the app registers on its activity; each capture runs the attached
 * handler.
 */
class ScreenCaptureCallback private constructor() : Activity.ScreenCaptureCallback {
    private var captureHandler: (() -> Unit)? = null

    fun attachHandler(handler: () -> Unit) {
        captureHandler = handler
    }

    override fun onScreenCaptured() {
        captureHandler?.invoke()
    }

    companion object {
        private val instance = ScreenCaptureCallback()

        fun getInstance(): ScreenCaptureCallback = instance
    }
}
