package org.tensorflow.lite.examples.detection.rest.models.stores

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

/**
 * One store of the stores/ list (the endpoint answers a bare JSON array of these): its contact
 * details, where it is and the brands it carries. position is not part of the JSON; the screens
 * fill it through setPosition before the store is handed to the map.
 */
data class ModelStore(
    @SerializedName("store_name")
    val storeName: String = "",
    @SerializedName("street")
    val street: String = "",
    @SerializedName("place")
    val place: String = "",
    @SerializedName("phone")
    val phone: String = "",
    @SerializedName("email")
    val email: String = "",
    @SerializedName("web_page")
    val webPage: String = "",
    @SerializedName("des")
    val des: String = "",
    @SerializedName("logo")
    val logo: String = "",
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0,
    @SerializedName("brand")
    val brand: List<StoreBrand> = emptyList()
) {
    @Transient
    var position: LatLng? = null

    fun setPosition(latitude: Double, longitude: Double) {
        position = LatLng(latitude, longitude)
    }
}
