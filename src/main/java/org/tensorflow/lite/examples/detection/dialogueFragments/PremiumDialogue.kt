package org.tensorflow.lite.examples.detection.dialogueFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import org.tensorflow.lite.examples.detection.R

/**
 * Shown by the news screen when a user without premium opens the premium category: tells that
 * this content is for subscribers; its button closes it.
 */
class PremiumDialogue : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialogue_premium, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.premiumOk).setOnClickListener { dismiss() }
    }

    companion object {
        fun newInstance(): PremiumDialogue {
            val fragment = PremiumDialogue()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
