/*
 * Called last after every premium-details load; its run has no body.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

class PremiumDetailsDone {
    fun run() {
    }
}
