/*
 * Adapts the Play Billing client to the TipPlay interface for one-time in-app tip products. Each
 * suspending call first goes through connected(), which serializes connection attempts on a mutex.
 * It then wraps the client's callback API in a cancellable coroutine that resumes only while still
 * active. prices() caches ProductDetails by product id and launch() reads that cache, so prices()
 * must have returned a price for a product before launch() can start a purchase flow for it.
 * Purchase results from those flows arrive later through the client listener and are forwarded to
 * onUpdate as TipAnswer and TipPurchase values.
 */
package com.zalrinia.app.tips

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/** Play Billing's in-app purchase adapter for tips. */
class PlayTips(
    context: Context,
    private val onUpdate: (TipAnswer, List<TipPurchase>) -> Unit,
) : TipPlay {
    /**
     * The listener receives the results of flows started by launch(). A null purchase list becomes
     * an empty one, so onUpdate always gets a list.
     */
    private val client: BillingClient =
        BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases ->
                onUpdate(result.answer, purchases.orEmpty().map { it.toTip() })
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()

    /**
     * Filled only by prices() and read only by launch(). An entry is overwritten on a later query
     * but never removed.
     */
    private val details = HashMap<String, ProductDetails>()
    /**
     * Held for the whole connection attempt, so a concurrent caller waits and then finds isReady
     * true instead of starting a second connection.
     */
    private val connecting = Mutex()

    /**
     * Resolves true only when setup finishes with OK. A disconnect before setup finishes, or any
     * other response code, yields false.
     */
    private suspend fun connected(): Boolean = connecting.withLock {
        if (client.isReady) return@withLock true
        suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive checks in both callbacks stop a second resume when a disconnect
                    // follows setup. They also skip resuming once the caller has been cancelled.
                    if (continuation.isActive) continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(false)
                }
            })
        }
    }

    /**
     * Returns null when there is no connection or the query fails. Otherwise it maps each product
     * id to its formatted price, covering only products that have a one-time offer with a price.
     * Requested ids that Play did not return are simply absent from the map.
     */
    override suspend fun prices(ids: List<String>): Map<String, String>? {
        if (!connected()) return null
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build() },
        ).build()
        val products = suspendCancellableCoroutine<List<ProductDetails>?> { continuation ->
            client.queryProductDetailsAsync(params) { result, found ->
                if (continuation.isActive) continuation.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) found.productDetailsList else null)
            }
        } ?: return null
        return buildMap {
            products.forEach { product ->
                val offer = product.oneTimePurchaseOfferDetails ?: return@forEach
                val price = offer.formattedPrice ?: return@forEach
                // Only priced products are cached, so launch() reports UNAVAILABLE for every other
                // id.
                details[product.productId] = product
                put(product.productId, price)
            }
        }
    }

    /**
     * Returns null when there is no connection or the query fails, which callers can tell apart
     * from an empty list meaning nothing is owned.
     */
    override suspend fun purchases(): List<TipPurchase>? {
        if (!connected()) return null
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        return suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { result, found ->
                if (continuation.isActive) {
                    continuation.resume(
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) found.map { it.toTip() } else null,
                    )
                }
            }
        }
    }

    /**
     * Returns false without a connection. Any response code other than OK or ITEM_NOT_OWNED also
     * counts as failure.
     */
    override suspend fun consume(token: String): Boolean {
        if (!connected()) return false
        return suspendCancellableCoroutine { continuation ->
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
                val ok =
                    result.responseCode == BillingClient.BillingResponseCode.OK ||
                        // No longer owned (already consumed): the row can be cleaned up as well.
                        result.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                if (continuation.isActive) continuation.resume(ok)
            }
        }
    }

    override fun launch(host: Any?, productId: String): TipAnswer {
        // host is untyped, so anything that is not an Activity returns OTHER before the cache is
        // read.
        val activity = host as? Activity ?: return TipAnswer.OTHER
        val detail = details[productId] ?: return TipAnswer.UNAVAILABLE
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(detail)
            .apply {
                // The offer token is set only when the offer provides one.
                detail.oneTimePurchaseOfferDetails?.offerToken?.let(::setOfferToken)
            }.build()
        // The returned answer only says whether the flow could be launched. The purchase outcome
        // itself arrives later through the client listener.
        return client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build()).answer
    }

    /**
     * Any purchase state other than PURCHASED or PENDING maps to OTHER.
     */
    private fun Purchase.toTip() = TipPurchase(
        token = purchaseToken,
        productIds = products,
        state =
            when (purchaseState) {
                Purchase.PurchaseState.PURCHASED -> TipPurchase.State.PURCHASED
                Purchase.PurchaseState.PENDING -> TipPurchase.State.PENDING
                else -> TipPurchase.State.OTHER
            },
        quantity = quantity,
    )

    /**
     * Collapses several service and availability codes into UNAVAILABLE. Any code not listed here,
     * including general errors, maps to OTHER.
     */
    private val BillingResult.answer: TipAnswer
        get() = when (responseCode) {
            BillingClient.BillingResponseCode.OK -> TipAnswer.OK
            BillingClient.BillingResponseCode.USER_CANCELED -> TipAnswer.CANCELED
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> TipAnswer.ALREADY_OWNED
            BillingClient.BillingResponseCode.NETWORK_ERROR -> TipAnswer.NETWORK
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            -> TipAnswer.UNAVAILABLE
            else -> TipAnswer.OTHER
        }
}
