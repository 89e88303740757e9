/*
 * Captures ModelPrivacy as a Gson type token for fromJson.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import com.google.gson.reflect.TypeToken

import org.tensorflow.lite.examples.detection.rest.models.privacy.ModelPrivacy

class ModelPrivacyTypeToken : TypeToken<ModelPrivacy>()
