/*
 * Lists the two media kinds that a premium data item can have.
 */
package org.tensorflow.lite.examples.detection.rest.models.premiumData

enum class DataType {
    Image,
    Video
}
