/*
 * Exposes one placeholder string as read-only LiveData. The value is set once at construction, and
 * nothing in this class changes it afterwards.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SubscriptionViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"

    }
    val text: LiveData<String> = _text
}
