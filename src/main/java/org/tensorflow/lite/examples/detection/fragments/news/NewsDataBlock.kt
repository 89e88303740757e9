package org.tensorflow.lite.examples.detection.fragments.news

import androidx.fragment.app.FragmentActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.tensorflow.lite.examples.detection.rest.models.newsData.ModelNews

/**
 * The coroutine body of NewsFragment.getNewsData: fetches one news category through
 * newsFragmentGetNewsData, which hands the activity on in a Ref.
 */
internal fun newsDataBlock(
    newsType: String,
    callBack: (ModelNews) -> Unit,
    context: FragmentActivity
): suspend CoroutineScope.() -> Unit = {
    val contextRef = Ref.ObjectRef<FragmentActivity>()
    contextRef.element = context
    newsFragmentGetNewsData(newsType, callBack, contextRef)
}
