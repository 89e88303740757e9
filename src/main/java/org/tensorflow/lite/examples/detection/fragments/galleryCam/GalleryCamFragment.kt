package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.tensorflow.lite.examples.detection.R

/**
 * Gallery try-on tab of Home. Hosts its sub-screens in R.id.container: GalleryCamScreen12Fragment
 * (brand, collection, colour and finger, then a picture picked and cropped),
 * GalleryCamScreen34Fragment (the picture with the painted nails) and GalleryCamScreen567Fragment
 * (stores). The sub-screens replace each other in this container under their class names as
 * tags and record the one shown in [currentFragment]; back steps 567 -> 34 -> 12.
 */
class GalleryCamFragment : Fragment() {

    companion object {
        /**
         * The sub-screen on show. Home sets it to GalleryCamScreen12Fragment on every entry into the
         * tab; the sub-screens set it when they move on.
         */
        var currentFragment: CurrentFragment? = null

        enum class CurrentFragment {
            GalleryCamScreen12Fragment,
            GalleryCamScreen34Fragment,
            GalleryCamScreen567Fragment
        }

        fun newInstance() = GalleryCamFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gallery_cam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            showScreen12()
        }
    }

    private fun showScreen12() {
        currentFragment = CurrentFragment.GalleryCamScreen12Fragment
        childFragmentManager.findFragmentByTag("GalleryCamScreen12Fragment")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        childFragmentManager.beginTransaction().replace(
            R.id.container, GalleryCamScreen12Fragment.newInstance(), "GalleryCamScreen12Fragment"
        ).commit()
    }

    /**
     * The colour, name, brand and cropped picture's path GalleryCamScreen34Fragment reads are still
     * in its companion from when it was last opened.
     */
    private fun showScreen34() {
        currentFragment = CurrentFragment.GalleryCamScreen34Fragment
        childFragmentManager.findFragmentByTag("GalleryCamScreen34Fragment")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        childFragmentManager.beginTransaction().replace(
            R.id.container,
            GalleryCamScreen34Fragment.newInstance(GalleryCamScreen34Fragment.imagePath ?: ""),
            "GalleryCamScreen34Fragment"
        ).commit()
    }

    /**
     * The sub-screen on show gets the press first. If it does not take it, 567 goes back to 34 and
     * 34 to 12; on 12 this returns false, so Home goes back to News.
     */
    fun isBackButtonConsumed(): Boolean {
        when (currentFragment) {
            CurrentFragment.GalleryCamScreen567Fragment -> {
                val screen = childFragmentManager.findFragmentByTag("GalleryCamScreen567Fragment")
                        as? GalleryCamScreen567Fragment
                if (screen?.view != null && screen.isBackButtonConsumed()) return true
                showScreen34()
                return true
            }
            CurrentFragment.GalleryCamScreen34Fragment -> {
                val screen = childFragmentManager.findFragmentByTag("GalleryCamScreen34Fragment")
                        as? GalleryCamScreen34Fragment
                if (screen?.view != null && screen.isBackButtonConsumed()) return true
                showScreen12()
                return true
            }
            else -> {
                val screen = childFragmentManager.findFragmentByTag("GalleryCamScreen12Fragment")
                        as? GalleryCamScreen12Fragment
                return screen?.view != null && screen.isBackButtonConsumed()
            }
        }
    }
}
