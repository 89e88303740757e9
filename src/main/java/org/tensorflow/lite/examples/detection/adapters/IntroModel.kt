package org.tensorflow.lite.examples.detection.adapters

/**
 * One intro page: a drawable resource ID, title, subtitle and the 1-based page number that picks
 * the dot and button.
 */
data class IntroModel(val image: Int, val labelTop: String, val labelSubTitle : String, val pageNo : Int)
