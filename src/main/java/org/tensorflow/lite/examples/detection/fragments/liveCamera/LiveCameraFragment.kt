package org.tensorflow.lite.examples.detection.fragments.liveCamera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.tensorflow.lite.examples.detection.R

/**
 * Live try-on tab of Home. Hosts its sub-screens in R.id.container: LiveCameraScreen12Fragment
 * (brand, collection, colour and finger), LiveCameraScreen34Fragment (camera with the painted
 * nails) and LiveCameraScreen567Fragment (stores). The sub-screens replace each other in this
 * container under their class names as tags and record the one shown in [currentFragment]; back
 * steps 567 -> 34 -> 12.
 */
class LiveCameraFragment : Fragment() {

    companion object {
        /**
         * The sub-screen on show. Home sets it to LiveCameraScreen12Fragment on every entry into the
         * tab; the sub-screens set it when they move on.
         */
        var currentFragment: CurrentFragment? = null

        enum class CurrentFragment {
            LiveCameraScreen12Fragment,
            LiveCameraScreen34Fragment,
            LiveCameraScreen567Fragment
        }

        fun newInstance() = LiveCameraFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            showScreen12()
        }
    }

    private fun showScreen12() {
        currentFragment = CurrentFragment.LiveCameraScreen12Fragment
        childFragmentManager.findFragmentByTag("LiveCameraScreen12Fragment")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        childFragmentManager.beginTransaction().replace(
            R.id.container, LiveCameraScreen12Fragment.newInstance(), "LiveCameraScreen12Fragment"
        ).commit()
    }

    /**
     * The colour, name and brand LiveCameraScreen34Fragment reads are still in its companion from
     * when screen 12 opened it.
     */
    private fun showScreen34() {
        currentFragment = CurrentFragment.LiveCameraScreen34Fragment
        childFragmentManager.findFragmentByTag("LiveCameraScreen34Fragment")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        childFragmentManager.beginTransaction().replace(
            R.id.container, LiveCameraScreen34Fragment.newInstance(), "LiveCameraScreen34Fragment"
        ).commit()
    }

    /**
     * The sub-screen on show gets the press first. If it does not take it, 567 goes back to 34 and
     * 34 to 12; on 12 this returns false, so Home goes back to News.
     */
    fun isBackButtonConsumed(): Boolean {
        when (currentFragment) {
            CurrentFragment.LiveCameraScreen567Fragment -> {
                val screen = childFragmentManager.findFragmentByTag("LiveCameraScreen567Fragment")
                        as? LiveCameraScreen567Fragment
                if (screen?.view != null && screen.isBackButtonConsumed()) return true
                showScreen34()
                return true
            }
            CurrentFragment.LiveCameraScreen34Fragment -> {
                val screen = childFragmentManager.findFragmentByTag("LiveCameraScreen34Fragment")
                        as? LiveCameraScreen34Fragment
                if (screen?.view != null && screen.isBackButtonConsumed()) return true
                showScreen12()
                return true
            }
            else -> {
                val screen = childFragmentManager.findFragmentByTag("LiveCameraScreen12Fragment")
                        as? LiveCameraScreen12Fragment
                return screen?.view != null && screen.isBackButtonConsumed()
            }
        }
    }
}
