package org.tensorflow.lite.examples.detection.fragments.galleryCam
