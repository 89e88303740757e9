/*
 * Holds one subscription status record as parsed from JSON. Each property is bound to its
 * snake_case key by Moshi's @Json, and all but status also carry Gson's @SerializedName.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Every property is nullable with a null default, so a key missing from the response yields null
 * instead of a parse error. The premium and cancel flags arrive as Int, and dates and price stay
 * as unparsed strings.
 */
data class Data(

    @Json(name = "is_premium")
    @SerializedName("is_premium")
    val isPremium: Int? = null,

    @SerializedName("updated_at")
    @Json(name = "updated_at")
    val updatedAt: String? = null,

    @SerializedName("user_id")
    @Json(name = "user_id")
    val userId: Int? = null,

    @SerializedName("price")
    @Json(name = "price")
    val price: String? = null,

    @SerializedName("created_at")
    @Json(name = "created_at")
    val createdAt: String? = null,

    @Json(name = "session_id")
    @SerializedName("session_id")
    val sessionId: String? = null,

    @Json(name = "currency")
    @SerializedName("currency")
    val currency: String? = null,

    @SerializedName("id")
    @Json(name = "id")
    val id: Int? = null,

    @SerializedName("order_id")
    @Json(name = "order_id")
    val orderId: Int? = null,

    @SerializedName("payment_date")
    @Json(name = "payment_date")
    val paymentDate: String? = null,

    @Json(name = "status")
    val status: String? = null,

    @Json(name = "is_cancel")
    @SerializedName("is_cancel")
    val isSubscriptionCanceled: Int? = null
)
