// Stand-in for the Facebook SDK's AppEventsLogger: nothing is sent anywhere; each event and purchase is written
// as one android.util.Log line with tag AppEventsLogger, with what it received.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.FacebookSdk
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String?) = log("logEvent name=$eventName")

    fun logEvent(eventName: String?, valueToSum: Double) = log("logEvent name=$eventName valueToSum=$valueToSum")

    fun logEvent(eventName: String?, parameters: Bundle?) = log("logEvent name=$eventName parameters=$parameters")

    fun logEvent(eventName: String?, valueToSum: Double, parameters: Bundle?) =
        log("logEvent name=$eventName valueToSum=$valueToSum parameters=$parameters")

    fun logPurchase(purchaseAmount: BigDecimal?, currency: Currency, parameters: Bundle?) =
        log("logPurchase amount=${purchaseAmount?.toPlainString()} currency=${currency.currencyCode} parameters=$parameters")

    private fun log(line: String) {
        Log.i("AppEventsLogger", line)
    }

    companion object {
        fun newLogger(context: Context): AppEventsLogger {
            FacebookSdk.applicationContext = context.applicationContext
            return AppEventsLogger()
        }
    }
}
