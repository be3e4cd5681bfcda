/*
 * Shows a fixed array of plants as cards in a RecyclerView, each with its name, description and
 * the image of its last stage. A tap goes from the holder's card click listener to a listener
 * object set at each bind, which posts the adapter position to the outer Listener 200 ms later.
 * Every bind and count reads `plants` by position, so a replaced array shows only after the
 * adapter is notified.
 */
package com.braroto.tovinapp.garden.view

import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

class PlantListAdapter(var plants: Array<PlantManager.Plant>, private var listener: Listener?) :
  RecyclerView.Adapter<PlantListAdapter.PlantViewHold>() {

  companion object {
    private const val TAG = "PlantListAdapter"
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    Log.i(TAG, "onAttachedToRecyclerView")
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    super.onDetachedFromRecyclerView(recyclerView)
    Log.i(TAG, "onDetachedFromRecyclerView")
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlantViewHold {
    Log.i(TAG, "onCreateViewHolder")
    val view =
      LayoutInflater.from(parent.context).inflate(R.layout.view_item_plant, parent, false)
    return PlantViewHold(view)
  }

  override fun onBindViewHolder(holder: PlantViewHold, position: Int) {
    Log.i(TAG, "onBindViewHolder")
    // `position` comes from RecyclerView and stays below getItemCount(), which is plants.size.
    val plant = plants[position]
    holder.textName.text = plant.name
    holder.textDescription.text = plant.description
    // `stages` must not be empty, because last() throws NoSuchElementException on an empty list.
    holder.image.setImageResource(plant.stages.last().imageRes)
    // Each bind puts a new object in place of the one left from the row's previous item. The
    // position it gets comes from the click, not from this bind.
    holder.listener = object : PlantViewHold.Listener {
      override fun onClicked(position: Int) {
        // The outer listener is called 200 ms after the click, on the looper of the thread
        // handling the click.
        Handler().postDelayed({
          Log.i(TAG, "on select plant at position: $position")
          listener?.onSelected(position)
        }, 200)
      }
    }
  }

  override fun getItemCount(): Int {
    Log.i(TAG, "getItemCount: ${plants.size}")
    return plants.size
  }

  interface Listener {
    fun onSelected(position: Int)
  }

  class PlantViewHold(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.cardView)
    val image: ImageView = itemView.findViewById(R.id.image)
    val textName: TextView = itemView.findViewById(com.soyo.tovinapp.R.id.textName)
    val textDescription: TextView = itemView.findViewById(R.id.textDescription)
    /**
     * Stays null until the first bind, so a click before that does nothing.
     */
    var listener: Listener? = null

    init {
      cardView.setOnClickListener {
        Log.i(TAG, "clicked item: $adapterPosition")
        // adapterPosition is passed on unchanged, including RecyclerView.NO_POSITION (-1).
        listener?.onClicked(adapterPosition)
      }
    }

    interface Listener {
      fun onClicked(position: Int)
    }
  }
}
