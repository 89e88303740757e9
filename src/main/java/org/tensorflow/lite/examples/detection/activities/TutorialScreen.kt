package org.tensorflow.lite.examples.detection.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.IntroAdapter
import org.tensorflow.lite.examples.detection.adapters.IntroModel

/**
 * Tutorial shown after the first login: four intro pages (IntroAdapter) in a pager. "Next" turns to
 * the following page; the last page's button opens Home and closes this screen.
 */
class TutorialScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_screen)
        supportActionBar?.hide()
        inits()
    }

    private fun inits() {
        val introPager = findViewById<ViewPager2>(R.id.introPager)
        introPager.adapter = IntroAdapter(this, getData(), object : IntroAdapter.IntroCallBack {
            // pageNo counts from 1, so it is also the position of the page after this one.
            override fun introCallBack(introModel: IntroModel) {
                introPager.currentItem = introModel.pageNo
            }
        })
    }

    /**
     * One page per part of the app, in the order of the bottom navigation.
     */
    private fun getData(): List<IntroModel> = listOf(
        IntroModel(R.drawable.ic_nav_news, "News", "New products, updates and premium news from the brands.", 1),
        IntroModel(R.drawable.ic_nav_live_camera, "Live try-on", "Choose a brand, colour and pattern and see them on your nails through the camera.", 2),
        IntroModel(R.drawable.ic_nav_gallery_cam, "Gallery try-on", "Pick a photo of your hand and try colours and patterns on it.", 3),
        IntroModel(R.drawable.ic_nav_more_menu, "More", "Your account, subscription, notifications, regulations and privacy.", 4)
    )
}
