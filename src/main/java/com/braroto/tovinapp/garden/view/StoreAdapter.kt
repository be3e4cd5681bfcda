/*
 * Binds every plant in PlantManager.plants to a card that shows its final-stage image, its name
 * and its seed price. A click travels from the card to the view holder's listener, which the
 * adapter replaces on each bind. From there it reaches the adapter's optional listener as
 * onSelected, after a delay.
 */
package com.braroto.tovinapp.garden.view

import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

class StoreAdapter(var listener: Listener? = null) : RecyclerView.Adapter<StoreAdapter.StoreSeedViewHold>() {

    interface Listener{
        fun onSelected(position: Int)
    }

    override fun getItemCount(): Int {
        // One row per plant, with no paging.
        return PlantManager.plants.size
    }

    override fun onBindViewHolder(holder: StoreSeedViewHold, position: Int) {

        val plant = PlantManager.plants[position]
        holder.image.setImageResource(plant.stages.last().imageRes)
        holder.textName.text = plant.name
        holder.textPrice.text = plant.seedPrice.toString()
        // Reassigned on every bind, so a recycled holder forwards clicks to the current adapter
        // listener.
        holder.listener = object : StoreSeedViewHold.Listener {
            // The position arrives from the holder at click time, not from this bind. The
            // adapter's listener is read only when the delayed task runs, so the call is skipped
            // if the listener is null by then.
            override fun onClicked(position: Int) {
                // Report the selection 200 ms after the click
                Handler().postDelayed({ listener?.onSelected(position) }, 200)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreSeedViewHold {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_store_seed, parent, false)
        return StoreSeedViewHold(view)
    }



    /**
     * Holds the card's views and forwards card clicks to its own listener, which the adapter sets
     * during bind.
     */
    class StoreSeedViewHold(itemView: View, var listener: Listener? = null) : RecyclerView.ViewHolder(itemView) {

        interface Listener {
            fun onClicked(position: Int)
        }

        val cardView: CardView = itemView.findViewById(R.id.cardView)

        val image: ImageView = itemView.findViewById(R.id.image)
        val textName: TextView = itemView.findViewById(com.soyo.tovinapp.R.id.textName)
        val textPrice: TextView = itemView.findViewById(R.id.textPrice)

        init {
            cardView.setOnClickListener {
                // adapterPosition is read at the moment of the click; with a null listener the
                // click does nothing.
                listener?.onClicked(adapterPosition)
            }
        }

    }

}
