/*
 * Shows the fifteen planting slots of garden 1 and reflects the planted PlantModel records stored
 * in Realm. onViewCreated first binds the slot image views and hides the progress bars, then wires
 * each slot's click, queries garden 1's records that have a plantTime, and draws them through
 * updatePlants, once at once and again on every change. A click reads plantResults, which is
 * assigned at the end of onViewCreated, so it only works once the view has been set up.
 * onDestroyView removes the change listener and disposes two of the subscriptions.
 */
package com.braroto.tovinapp.garden.view

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.model.MainRealm
import io.reactivex.disposables.Disposable
import io.realm.RealmResults
import kotlin.properties.Delegates

class GardenGrade1Fragment : Fragment() {
    companion object {
        val TAG = "GardenGrade1Fragment"
    }

    var selectedLampModelDisposable: Disposable? = null
    var lampGrowthModelDisposable: Disposable? = null
    var workTimeDisposable: Disposable? = null
    /**
     * Reading this before it is assigned in onViewCreated throws IllegalStateException; it holds
     * only garden 1 records whose plantTime is set.
     */
    var plantResults: RealmResults<PlantModel> by Delegates.notNull()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater!!.inflate(R.layout.fragment_garden_grade1, container, false)

    /**
     * Position in this array is the plant's location number, 0 to 14.
     */
    var plantImageViews: Array<ImageView> by Delegates.notNull()

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")

        // The array order must follow the location numbers, because the index is used as
        // "location" in clicks and in updatePlants.
        plantImageViews = arrayOf(
            getView().findViewById(R.id.imageViewFlower00),
            getView().findViewById(R.id.imageViewFlower01),
            getView().findViewById(R.id.imageViewFlower02),
            getView().findViewById(R.id.imageViewFlower03),
            getView().findViewById(R.id.imageViewFlower04),
            getView().findViewById(R.id.imageViewFlower05),
            getView().findViewById(R.id.imageViewFlower06),
            getView().findViewById(R.id.imageViewFlower07),
            getView().findViewById(R.id.imageViewFlower08),
            getView().findViewById(R.id.imageViewFlower09),
            getView().findViewById(R.id.imageViewFlower10),
            getView().findViewById(R.id.imageViewFlower11),
            getView().findViewById(R.id.imageViewFlower12),
            getView().findViewById(R.id.imageViewFlower13),
            getView().findViewById(R.id.imageViewFlower14)
        )

        // Kept local: the bars are only hidden here and not referenced again.
        val progressGrowths: Array<ProgressBar> = arrayOf(
            getView().findViewById(R.id.progressBar00),
            getView().findViewById(R.id.progressBar01),
            getView().findViewById(R.id.progressBar02),
            getView().findViewById(R.id.progressBar03),
            getView().findViewById(R.id.progressBar04),
            getView().findViewById(R.id.progressBar05),
            getView().findViewById(R.id.progressBar06),
            getView().findViewById(R.id.progressBar07),
            getView().findViewById(R.id.progressBar08),
            getView().findViewById(R.id.progressBar09),
            getView().findViewById(R.id.progressBar10),
            getView().findViewById(R.id.progressBar11),
            getView().findViewById(R.id.progressBar12),
            getView().findViewById(R.id.progressBar13),
            getView().findViewById(R.id.progressBar14)
        )

        plantImageViews.forEachIndexed { i, imageView ->
            imageView.isClickable = true
            // Placeholder shown until updatePlants runs.
            imageView.setImageResource(android.R.drawable.ic_input_add)

            imageView.setOnClickListener {
                Log.d(TAG, "ClickFlower")

                // Because this filters plantResults, a record at this location with no plantTime
                // counts as empty and opens SeedsActivity. Both branches send the same garden and
                // location extras; only the target activity differs.
                val plantModel = plantResults.where().equalTo("garden", 1).equalTo("location", i).findFirst()
                if (plantModel == null) {
                    val intent = Intent(activity, SeedsActivity::class.java)
                    intent.putExtra("garden", 1)
                    intent.putExtra("location", i)
                    startActivity(intent)
                } else {
                    val intent = Intent(activity, PlantActivity::class.java)
                    intent.putExtra("garden", 1)
                    intent.putExtra("location", i)
                    startActivity(intent)
                }
            }

            progressGrowths[i].visibility = View.GONE
        }

        plantResults = MainRealm.realm.where(PlantModel::class.java)
            .equalTo("garden", 1)
            .isNotNull("plantTime")
            .findAll()

        // The change listener reports only later changes, so the first draw is made here.
        updatePlants()
        // Each change redraws the whole grid, not just the changed slot.
        plantResults.addChangeListener { results, -> Log.i(TAG, "plantResults changed count: ${results.size}"); updatePlants()}
    }

    override fun onDestroyView() {
        selectedLampModelDisposable?.dispose()
        selectedLampModelDisposable = null

        workTimeDisposable?.dispose()
        workTimeDisposable = null

        // Without this, later Realm changes would keep calling updatePlants on the views of a
        // destroyed layout.
        plantResults.removeAllChangeListeners()

        super.onDestroyView()
    }

    private fun updatePlants() {
        // Resetting every slot first makes a slot whose plant left the results go back to the add
        // icon.
        plantImageViews.forEach { it.setImageResource(android.R.drawable.ic_input_add) }
        // The garden screen's own grid also plants location 15, which these 15 slots leave out.
        plantResults.forEach { plantModel ->
            val plantView = plantImageViews.getOrNull(plantModel.location) ?: return@forEach
            // Image of the first stage whose growth limit is not yet exceeded, or of the last stage
            var resourceId = 0
            // plantModel.type must be a valid index into PlantManager.plants. For example, with
            // stages (10, A), (20, B), (30, C): growth 15 passes A, picks B and stops, and growth
            // 35 ends on C.
            for ((growthMax, stageResourceId) in PlantManager.plants[plantModel.type].stages) {
                resourceId = stageResourceId
                if (plantModel.growth <= growthMax) break
            }
            // An empty stage list leaves resourceId at 0, so the slot keeps the add icon.
            if (resourceId != 0) plantView.setImageResource(resourceId)
        }
    }

}
