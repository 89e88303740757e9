package org.tensorflow.lite.examples.detection.fragments.news

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import org.tensorflow.lite.examples.detection.adapters.PremiumListAdapter
import org.tensorflow.lite.examples.detection.rest.models.premiumData.DataType
import org.tensorflow.lite.examples.detection.rest.models.premiumData.PremiumData

/**
 * Taps on the premium pager's pages: a video page opens its address in a video player (or the
 * browser); picture pages are shown in place and need nothing more.
 */
class PremiumCallBack : PremiumListAdapter.CallBack {
    override fun callBack(view: View, premiumData: PremiumData) {
        if (premiumData.type != DataType.Video || premiumData.url.isNullOrEmpty()) {
            return
        }
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(premiumData.url)))
        } catch (e: ActivityNotFoundException) {
            Log.i("test", " e $e")
        }
    }
}
