/*
 * Exposes one method-channel call that opens a short-lived Play Billing connection, reads the
 * user's in-app purchases and returns a map from each purchase's first product id to its purchase
 * token, or null on any failure. onAttachedToEngine must run first because it sets the channel and
 * the application context that handleGetLastReceipt uses to build a new BillingClient on each
 * call. Each call owns its client and ends the connection itself before answering. The connected
 * flag, shared by the two listener callbacks, keeps a disconnect after a successful setup from
 * sending a second answer.
 */
package com.zalvilix

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class PurchasesPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_purchases")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "getLastUnlockAllReceipt" -> handleGetLastReceipt(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun handleGetLastReceipt(call: MethodCall, result: Result) {
        // The purchases-updated listener does nothing because this call only reads purchases that
        // already exist.
        val billingClient = BillingClient.newBuilder(context).setListener { _, _ -> }.enablePendingPurchases().build()
        // Set only once setup succeeds, and read by the disconnect callback to tell whether the
        // query path has taken over the answer.
        var connected = false
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.d("Purchase Plugin", "Billing service disconnected")
                // Answers null only if setup never succeeded, because after a successful setup the
                // query callback owns the single reply.
                if(!connected) {
                    billingClient.endConnection()
                    result.success(null)
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    connected = true
                    Log.d("Purchase Plugin", "Billing client connected")
                    // Only one-time (INAPP) products are queried, so subscriptions never appear in
                    // the returned map.
                    val queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    billingClient.queryPurchasesAsync(queryPurchaseParams) { r, records ->
                        billingClient.endConnection()
                        // The connection was closed just before this check, so it ends on both
                        // success and failure of the query.
                        if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Keys are only the first product id of each purchase, and with
                            // associate a later purchase with the same first id replaces an
                            // earlier one; for example, purchases [A, B] and [C] give {A: tokenA,
                            // C: tokenC}.
                            val receipts = records.associate { it.products.first() to try {
                                // The token is read from the raw purchase JSON, and if parsing
                                // throws the entry gets null, which filterValues then drops from
                                // the map.
                                JSONObject(it.originalJson).getString("purchaseToken")
                            } catch (e: Exception) {
                                Log.e("Purchase Plugin", "Error parsing purchase token: " + e.message)
                                null
                            }}.filterValues { it != null }
                            result.success(receipts)
                        } else {
                            Log.e("Purchase Plugin", "unable to fetch purchased products, response code ${r.responseCode}")
                            // A failed query reaches Dart as a null success, not a channel error,
                            // the same as a failed connection.
                            result.success(null)
                        }
                    }
                } else {
                    Log.e("Purchase Plugin", "Billing client connection failed: ${billingResult.responseCode}")
                    billingClient.endConnection()
                    result.success(null)
                }
            }
        })
    }
}
