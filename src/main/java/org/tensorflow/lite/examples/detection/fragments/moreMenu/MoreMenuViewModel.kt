/*
 * Holds one fixed placeholder string for a screen and publishes it as observable, read-only
 * LiveData.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MoreMenuViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    /**
     * Observers get the read-only view; only this class can change the value.
     */
    val text: LiveData<String> = _text
}
