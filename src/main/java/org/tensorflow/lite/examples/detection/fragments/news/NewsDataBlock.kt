package org.tensorflow.lite.examples.detection.fragments.news

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import org.tensorflow.lite.examples.detection.rest.models.newsData.ModelNews

/**
 * The coroutine body of NewsFragment.getNewsData: fetches one news category through
 * newsFragmentGetNewsData.
 */
internal fun newsDataBlock(
    newsType: String,
    callBack: (ModelNews) -> Unit,
    context: FragmentActivity
): suspend CoroutineScope.() -> Unit = {
    newsFragmentGetNewsData(newsType, callBack, context)
}
