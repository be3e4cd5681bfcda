/*
 * Lists the seeds in GardenManager.seedResults and plants the chosen one at the garden and
 * location given in the starting Intent. Both extras default to -1, and a selection is ignored
 * while either is negative. A valid selection plants the seed, shows a snackbar naming the plant
 * and finishes the activity. The FAB opens StoreActivity.
 */
package com.braroto.tovinapp.garden.view

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

class SeedsActivity : AppCompatActivity() {

  companion object {
    private const val TAG = "SeedsActivity"
  }

  /**
   * -1 means the extra was not given.
   */
  var garden = -1
  var location = -1

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_seeds)
    setSupportActionBar(findViewById(R.id.toolbar))

    // variables
    garden = intent.getIntExtra("garden", -1)
    location = intent.getIntExtra("location", -1)

    Log.d(TAG, "onCreate garden: $garden, location: $location")

    findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
      startActivity(Intent(this, StoreActivity::class.java))
    }

    // recycler view
    findViewById<RecyclerView>(R.id.recyclerView).run {
      layoutManager = LinearLayoutManager(this@SeedsActivity)
    }
    val adapter = SeedsAdapter(object : SeedsAdapter.Listener {
      override fun onSelected(position: Int) {
        // This runs 200 ms after the tap, so the activity is still open but does nothing without a
        // target.
        if (garden < 0 || location < 0) return
        // The seed is looked up again at selection time, and `seed!!` throws if that position
        // holds null.
        val seed = GardenManager.seedResults[position]
        GardenManager.plantSeed(seed!!, garden, location)
        // `seed.type` is an index into PlantManager.plants, so it must lie within that array.
        val plant = PlantManager.plants[seed.type]
        Snackbar.make(findViewById<FloatingActionButton>(R.id.fab), "plant: " + plant.name, Snackbar.LENGTH_LONG)
          .setAction("Action", null).show()
        finish()
      }
    })
    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
  }

  override fun onDestroy() {
    // Detaching the adapter removes its listener from the shared seed results.
    findViewById<RecyclerView>(R.id.recyclerView).adapter = null
    super.onDestroy()
  }
}
