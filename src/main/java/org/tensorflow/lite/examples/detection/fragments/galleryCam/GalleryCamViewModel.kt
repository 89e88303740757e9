/*
 * Holds a fixed label string for the gallery screen and exposes it read-only as observable
 * LiveData.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GalleryCamViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "Gallery Fragment"
    }
    val text: LiveData<String> = _text
}
