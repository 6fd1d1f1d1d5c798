// Stand-in for Google Play Billing (served by no registry here), with only the members that PurchasesPlugin
// calls. The store is local and answers unpaid: setup answers OK and nothing is owned, until a test's own call
// adds a purchase or makes setup fail. It keeps that state in the app's own preferences.
package com.android.billingclient.api

import android.content.Context
import org.json.JSONObject

class BillingClient private constructor(private val context: Context) {
    object BillingResponseCode {
        const val OK = 0
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        fun setListener(listener: PurchasesUpdatedListener) = this

        fun enablePendingPurchases() = this

        fun build() = BillingClient(context)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(store(context).getInt(SETUP_RESPONSE_CODE, BillingResponseCode.OK)))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = store(context).getStringSet(params.productType, emptySet())!!.map { Purchase(it) }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    fun endConnection() {
    }

    companion object {
        private const val SETUP_RESPONSE_CODE = "setupResponseCode"

        fun newBuilder(context: Context) = Builder(context)

        private fun store(context: Context) = context.getSharedPreferences("billing_store", Context.MODE_PRIVATE)

        /** For tests: the store owns a purchase of this product type, given as its original JSON. */
        fun addOwnedPurchase(context: Context, productType: String, originalJson: String) {
            val owned = store(context).getStringSet(productType, emptySet())!! + originalJson
            store(context).edit().putStringSet(productType, owned).commit()
        }

        /** For tests: setup answers this response code. */
        fun setSetupResponseCode(context: Context, responseCode: Int) {
            store(context).edit().putInt(SETUP_RESPONSE_CODE, responseCode).commit()
        }
    }
}

class BillingResult(val responseCode: Int)

class Purchase(val originalJson: String) {
    val products: List<String> = JSONObject(originalJson).let { json ->
        json.optJSONArray("productIds")?.let { ids -> List(ids.length()) { ids.getString(it) } }
            ?: listOf(json.getString("productId"))
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = BillingClient.ProductType.INAPP

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()

    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}
