/*
 * Shows the live Realm query GardenManager.seedResults, one card per seed, with the name and
 * last-stage image of the plant its `type` indexes. While attached to a RecyclerView, the adapter
 * listens for changes to the results and redraws every row. Detaching removes the listener, so
 * attach and detach must come in pairs. A tap goes from the holder to a listener set at each bind,
 * which debounces through one shared Handler before passing the position on.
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
import com.braroto.tovinapp.garden.model.PlantModel

import io.realm.RealmChangeListener
import io.realm.RealmResults

class SeedsAdapter(var listener: Listener? = null) : RecyclerView.Adapter<SeedsAdapter.SeedViewHold>() {

  private
  /**
   * A single stored instance, so onDetachedFromRecyclerView removes the same object that was
   * added.
   */
  val seedResultsListener = object : RealmChangeListener<RealmResults<PlantModel>> {
    override fun onChange(element: RealmResults<PlantModel>) {
      // Redraws every row, because the callback does not say which rows changed.
      notifyDataSetChanged()
    }
  }

  /**
   * Bound to the looper of the thread that builds the adapter. It is shared by all rows, so a tap
   * on any row cancels a selection still waiting from another.
   */
  private val handler = Handler()

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    GardenManager.seedResults.addChangeListener(seedResultsListener)
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    super.onDetachedFromRecyclerView(recyclerView)
    GardenManager.seedResults.removeChangeListener(seedResultsListener)
  }

  override fun getItemCount(): Int {
    // Read live on each call, so the count follows the current query results.
    return GardenManager.seedResults.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeedViewHold {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.view_item_seed, parent, false)
    return SeedViewHold(view)
  }

  override fun onBindViewHolder(holder: SeedViewHold, position: Int) {
    // `!!` throws if the results hold null at this position.
    val seed = GardenManager.seedResults[position]!!
    val plant = PlantManager.plants[seed.type]
    holder.image.setImageResource(plant.stages.last().imageRes)
    holder.textName.text = plant.name
    holder.listener = object : SeedViewHold.Listener {
      override fun onClicked(position: Int) {
        // The outer listener gets the click position 200 ms later. `seedResults` may have changed
        // in that time. A click on a row no longer in the list is dropped, and a click within the
        // 200 ms replaces the one still waiting, so one selection is made.
        if (position == RecyclerView.NO_POSITION) return
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
          listener?.onSelected(position)
        }, 200)
      }
    }
  }

  interface Listener {
    fun onSelected(position: Int)
  }

  /**
   * `listener` starts null and is replaced at each bind, so a tap before the first bind is
   * ignored.
   */
  class SeedViewHold(itemView: View, var listener: Listener? = null) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.cardView)
    val image: ImageView = itemView.findViewById(R.id.image)
    val textName: TextView = itemView.findViewById(com.soyo.tovinapp.R.id.textName)

    init {
      cardView.setOnClickListener {
        // adapterPosition is -1 (NO_POSITION) when the row is no longer in the adapter. The bound
        // listener drops that value.
        listener?.onClicked(adapterPosition)
      }
    }

    interface Listener {
      fun onClicked(position: Int)
    }
  }
}
