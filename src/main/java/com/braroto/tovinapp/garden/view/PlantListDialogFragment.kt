/*
 * Shows every plant from PlantManager.plants in a dialog pinned full-width to the bottom of the
 * screen. onCreateView inflates the layout and reshapes the dialog window, then onViewCreated
 * wires up the RecyclerView and the close button. A selection goes to `listener` as an index into
 * PlantManager.plants and then closes the dialog. The FAB closes the dialog with no selection.
 */
package com.braroto.tovinapp.garden.view

import android.app.DialogFragment
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

class PlantListDialogFragment : DialogFragment() {

  companion object {
    val TAG: String = PlantListDialogFragment::class.java.simpleName
  }

  /**
   * Must be set by the caller before a plant is chosen, or the choice is dropped.
   */
  var listener: Listener? = null

  override fun onCreateView(
    inflater: LayoutInflater?,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater?.inflate(R.layout.dialog_plant_list, container, false)
    // The transparent background and zero decor padding leave only the layout's own shape visible.
    dialog.window!!.run {
      setBackgroundDrawableResource(android.R.color.transparent)
      decorView.setPadding(0, 0, 0, 0)
      // Going through the `attributes` setter applies the changed gravity and size to the window.
      // Changing the returned object alone would not.
      attributes = attributes.apply {
        gravity = Gravity.BOTTOM
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
      }
    }
    return view!!
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    getView()!!.findViewById<RecyclerView>(R.id.recyclerView).run {
      layoutManager = LinearLayoutManager(activity)
    }
    val adapter =
      PlantListAdapter(PlantManager.plants, object : PlantListAdapter.Listener {
        override fun onSelected(position: Int) {
          Log.d(TAG, "onSelected position: $position")
          // Called before dismiss() so the caller hears of the choice while the fragment is still
          // showing.
          listener?.onSelected(position)
          dismiss()
        }
      })
    getView()!!.findViewById<RecyclerView>(R.id.recyclerView)
      .adapter = adapter
    getView()!!.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
      dismiss()
    }
  }

  interface Listener {
    fun onSelected(position: Int)
  }
}
