/*
 * Shows one plant in a dialog with the image of its last stage, its name and its description; the
 * floating button closes it. The plant is stored as an index into PlantManager.plants inside the
 * arguments Bundle. The plant property looks it up again on every read, so the dialog holds no
 * plant reference of its own.
 */
package com.braroto.tovinapp.garden.view

import android.app.DialogFragment
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

class PlantDialogFragment(): DialogFragment() {

    // The plant's index goes in the arguments, which the system hands back when it re-creates the
    // dialog through the constructor without arguments.
    constructor(plant: PlantManager.Plant) : this() {
        arguments = Bundle().apply { putInt("plant", PlantManager.plants.indexOf(plant)) }
    }

    /**
     * Computed on each access from the index that the secondary constructor stored, not cached.
     */
    val plant: PlantManager.Plant
        get() = PlantManager.plants[arguments.getInt("plant")]

    companion object {
        val TAG = "PlantDialogFragment"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        return inflater!!.inflate(R.layout.dialog_plant,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ${plant.name}")
        val imageView = this.view!!.findViewById<ImageView>(R.id.imageView)
        // Uses the final entry of stages.
        imageView.setImageResource(plant.stages.last().imageRes)
        val nameView = this.view!!.findViewById<TextView>(R.id.textViewName)
        nameView.text = plant.name
        val descriptionView = this.view!!.findViewById<TextView>(R.id.textViewDescription)
        descriptionView.text = plant.description
        val fab = this.view!!.findViewById<FloatingActionButton>(R.id.fab)
        // The button only dismisses the dialog and triggers no other action.
        fab.setOnClickListener {
            dismiss()
        }
    }
}
