/*
 * Saves the nail pattern tapped in NailPatternListAdapter into AppController.nailPattern, where
 * other screens can read it.
 */
package org.tensorflow.lite.examples.detection.fragments.liveCamera

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.adapters.NailPatternListAdapter
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.PatternListItem

class NailPatternItemCallBack : NailPatternListAdapter.NailPatternListAdapterCallBack {
    override fun nailPatternListAdapterCallBack(it: PatternListItem) {
        // Each tap replaces the previously stored pattern.
        AppController.nailPattern = it
    }
}
