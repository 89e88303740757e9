/*
 * Binds a list of intro pages to a RecyclerView, where each IntroModel supplies the image, title,
 * subtitle and page number. Page 4 hides firstScreensLayout and shows the next button, which opens
 * Home and finishes the host activity. Every other page shows nextScreen, which hands the current
 * item to introCallBack and leaves moving to the next page to the caller.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home

class IntroAdapter(
    var contextt: Context,
    var data: List<IntroModel>,
    var introCallBack: IntroCallBack
) :
    RecyclerView.Adapter<IntroAdapter.ViewHolder>() {
    interface IntroCallBack {
        fun introCallBack(introModel: IntroModel)
    }

    /**
     * Declared inner so the click listeners can reach the adapter's contextt, data and
     * introCallBack.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var introImage: ImageView = itemView.findViewById(R.id.introImage)
        var label: TextView = itemView.findViewById(R.id.label)
        var subLabel: TextView = itemView.findViewById(R.id.subLabel)
        var circle1: ImageView = itemView.findViewById(R.id.circle1)
        var circle2: ImageView = itemView.findViewById(R.id.circle2)
        var circle3: ImageView = itemView.findViewById(R.id.circle3)
        var circle4: ImageView = itemView.findViewById(R.id.circle4)
        var nextScreen: Button = itemView.findViewById(R.id.nextScreen)
        var next: Button = itemView.findViewById(R.id.next)
        var firstScreensLayout: LinearLayout = itemView.findViewById(R.id.firstScreensLayout)

        init {
            // adapterPosition is read when the click happens, not at bind time, so the item passed
            // matches where the holder now sits.
            nextScreen.setOnClickListener { introCallBack.introCallBack(data[adapterPosition]) }
            next.setOnClickListener {
                contextt.startActivity(
                    Intent(
                        contextt,
                        Home::class.java
                    )
                )
                (contextt as Activity).finish()
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the item view to the parent itself.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_intro,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(
        holder: ViewHolder, position: Int
    ) {
        val model = data[position]
        if (model.pageNo == 4) {
            holder.firstScreensLayout.visibility = View.GONE
            holder.next.visibility = View.VISIBLE
        } else {
            holder.firstScreensLayout.visibility = View.VISIBLE
            holder.next.visibility = View.GONE
        }
        holder.introImage.setImageResource(model.image)
        holder.label.text = model.labelTop
        holder.subLabel.text = model.labelSubTitle
        // Holders are recycled, so all four dots are cleared first; a holder that showed page 2
        // and is rebound to page 3 would otherwise keep dot 2 selected as well as dot 3.
        holder.circle1.setImageResource(R.drawable.ic_round_un_selected)
        holder.circle2.setImageResource(R.drawable.ic_round_un_selected)
        holder.circle3.setImageResource(R.drawable.ic_round_un_selected)
        holder.circle4.setImageResource(R.drawable.ic_round_un_selected)
        // A pageNo outside 1–4 leaves all dots unselected and falls into the else branch above,
        // showing firstScreensLayout.
        when (model.pageNo) {
            1 -> holder.circle1.setImageResource(R.drawable.ic_round_selected)
            2 -> holder.circle2.setImageResource(R.drawable.ic_round_selected)
            3 -> holder.circle3.setImageResource(R.drawable.ic_round_selected)
            4 -> holder.circle4.setImageResource(R.drawable.ic_round_selected)
        }
    }
}
