package org.tensorflow.lite.examples.detection

import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import org.tensorflow.lite.examples.detection.rest.models.stores.ModelStore

/**
 * Google map of the stores it is handed in [stores]: one marker per store at its position (set by
 * the caller through ModelStore.setPosition), titled with the store name, the street as snippet.
 * The camera is moved so that every marker is in view.
 */
class MapsFragment : SupportMapFragment(), OnMapReadyCallback {

    var stores: MutableList<ModelStore>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        val bounds = LatLngBounds.Builder()
        var markers = 0
        stores?.forEach { store ->
            val position = store.position ?: return@forEach
            googleMap.addMarker(
                MarkerOptions().position(position).title(store.storeName).snippet(store.street)
            )
            bounds.include(position)
            markers++
        }
        if (markers == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().center, 14f))
        } else if (markers > 1) {
            val metrics = resources.displayMetrics
            val width = view?.width?.takeIf { it > 0 } ?: metrics.widthPixels
            val height = view?.height?.takeIf { it > 0 } ?: metrics.heightPixels
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds.build(), width, height, (48 * metrics.density).toInt()
                )
            )
        }
    }

    companion object {
        fun newInstance() = MapsFragment()
    }
}
