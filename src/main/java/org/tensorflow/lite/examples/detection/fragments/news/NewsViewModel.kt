package org.tensorflow.lite.examples.detection.fragments.news

import androidx.lifecycle.ViewModel

/**
 * View model of the news screen (also borrowed by the more-menu and subscription screens). It holds
 * no state yet: the screens keep their data themselves.
 */
class NewsViewModel : ViewModel()
