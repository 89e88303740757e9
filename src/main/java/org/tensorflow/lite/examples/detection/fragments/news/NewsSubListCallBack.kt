/*
 * Shows a tapped news item in the fragment's detail screen. It picks the single picture or the
 * premium pager from the current adapter's newsType, then starts the read-status request, whose
 * success refreshes the badge through NewsReadCallBack.
 */
package org.tensorflow.lite.examples.detection.fragments.news

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.NewsSubListAdapter
import org.tensorflow.lite.examples.detection.rest.models.newsData.DataItem
import org.tensorflow.lite.examples.detection.rest.models.premiumData.DataType
import org.tensorflow.lite.examples.detection.rest.models.premiumData.PremiumData

/**
 * The news sub-list callback: a tapped item opens the third screen with its title, text and
 * picture (premium items show their picture, and video if any, in the premium pager), then the item
 * is marked read (readNews) and NewsReadCallBack reloads the unread badge.
 */
class NewsSubListCallBack(val fragment: NewsFragment) : NewsSubListAdapter.CallBack {
    override fun callBack(it: DataItem) {
        // Without a view, for example after the fragment is detached, the tap is dropped and the
        // item is not marked read.
        val view = fragment.view ?: return
        // The list screens are hidden, not removed, so only screen3 shows.
        view.findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.screen2).visibility = View.GONE
        view.findViewById<ScrollView>(R.id.screen3).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.titleNews).text = it.title
        view.findViewById<TextView>(R.id.newsContent).text = it.contents

        val newsLogo = view.findViewById<ImageView>(R.id.newsLogo)
        val premiumPager = view.findViewById<ViewPager2>(R.id.premiumPager)
        val adapter = fragment.newsSubListAdapter
        // A null adapter takes the single-picture branch.
        if (adapter != null && adapter.newsType == adapter.PremiumItem) {
            newsLogo.visibility = View.GONE
            premiumPager.visibility = View.VISIBLE
            // The picture page comes first, then the video: an item with both gives two pages, and
            // an item with neither gives an empty pager.
            val pages = mutableListOf<PremiumData>()
            it.images?.let { url -> pages.add(PremiumData(url, DataType.Image)) }
            it.video?.let { url -> pages.add(PremiumData(url, DataType.Video)) }
            fragment.premiumAdapter?.updateData(pages)
            // This returns to the first page without animation, since the pager may still sit on
            // the previous item's video page.
            premiumPager.setCurrentItem(0, false)
        } else {
            premiumPager.visibility = View.GONE
            newsLogo.visibility = View.VISIBLE
            // A failed load shows landscape_image_ instead.
            Glide.with(newsLogo).load(it.images)
                .apply(RequestOptions().error(R.drawable.landscape_image_)).into(newsLogo)
        }

        // Items without an id are shown but never marked read.
        it.id?.let { newsId ->
            fragment.setReadStatusNotification(newsId, NewsReadCallBack(this))
        }
    }
}
