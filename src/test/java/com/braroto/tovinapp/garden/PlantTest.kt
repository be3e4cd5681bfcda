/*
 * Tests the plant screen and the two plant dialogs under Robolectric by clicking real views and
 * reading their text back. Each test first sets the garden's sunshine, water and fruit, plants one
 * type at a location, then builds PlantActivity for garden 1 and that same location. The sunshine
 * and water clicks are checked on the screen, on the stored model's Growth, and on the result
 * lists GardenManager exposes. Most clicks are followed by idle() before the asserts that depend
 * on them. The dialog tests host their fragments in a plain Activity and check what they show and
 * what they hand back.
 */
package com.braroto.tovinapp.garden

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.garden.view.GardenManager
import com.braroto.tovinapp.garden.view.PlantActivity
import com.braroto.tovinapp.garden.view.PlantDialogFragment
import com.braroto.tovinapp.garden.view.PlantListDialogFragment
import com.braroto.tovinapp.model.MainRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlantTest {

    /**
     * Builds PlantActivity through create, start and resume with extras "garden" = 1 and the given
     * "location". Every test passes the same location it planted at, so the screen opens on that
     * plant.
     */
    private fun plantScreen(location: Int) = Robolectric.buildActivity(PlantActivity::class.java,
            Intent().putExtra("garden", 1).putExtra("location", location)).setup().get()

    /**
     * Reads a TextView's text as a String so assertEquals can compare it. It fails if the id names
     * no view in this activity's layout.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun plantGrowsWithSunshineAndWaterGivesFruitAndIsRemoved() {
        // The amounts fit the trace below. Growth starts at 13. One sunshine brings it to 14, and
        // one water brings it to 15, the plant's volume.
        startGarden(sunshine = 2, water = 1, fruit = 0)
        // The model is kept so that Growth can later be read straight from the stored row, not
        // only from the screen.
        val model = planted(type = 0, location = 0, growth = 13)
        val activity = plantScreen(0)
        val plant = PlantManager.plants[0]
        assertEquals(plant.name, activity.text(R.id.textViewName))
        assertEquals(plant.description, activity.text(R.id.textViewDescription))
        assertEquals("春季", activity.text(R.id.textViewPlantingSeason))
        assertEquals("13 / 15", activity.text(R.id.textGrowth))
        assertEquals(R.drawable.plant_grade3_name0_stage3, drawn(activity.findViewById(R.id.imageView)))
        // The sunshine card shows the count still available, 2 here.
        assertEquals("2", activity.text(R.id.textSunshine))

        // One sunshine click spends one unit, so growth goes from 13 to 14 and the count from 2 to
        // 1. Growth is still below 15, so no fruit appears yet.
        activity.findViewById<View>(R.id.cardViewSunshine).performClick()
        idle()
        assertEquals("14 / 15", activity.text(R.id.textGrowth))
        assertEquals("1", activity.text(R.id.textSunshine))
        assertEquals(0, GardenManager.fruitResults.size)

        // Water brings growth to 15, equal to the volume, and fruit appears. There are exactly
        // plant.fruitVolume fruit results, and the toast is that count placed between two string
        // halves.
        activity.findViewById<View>(R.id.cardViewWater).performClick()
        idle()
        assertEquals(15, model.Growth)
        assertEquals("0", activity.text(R.id.textWater))
        assertEquals(plant.fruitVolume, GardenManager.fruitResults.size)
        assertEquals(activity.getString(R.string.activity_plant_got_fruit_begin) + plant.fruitVolume +
                activity.getString(R.string.activity_plant_got_fruit_end), ShadowToast.getTextOfLatestToast())

        // Removal is asserted without idling, so clearing plantResults and finishing the screen
        // happen inside the click.
        activity.findViewById<View>(R.id.buttonRemove).performClick()
        assertTrue(GardenManager.plantResults.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptiedCardsTakeClicksAgainWhenSunshineOrWaterArrives() {
        // One unit of each lets a single click empty each card.
        startGarden(sunshine = 1, water = 1, fruit = 0)
        planted(type = 0, location = 3, growth = 0)
        val activity = plantScreen(3)
        val cards = listOf(activity.findViewById<View>(R.id.cardViewSunshine), activity.findViewById<View>(R.id.cardViewWater))
        // Each click spends the only unit, after which neither card accepts clicks.
        cards.forEach { it.performClick() }
        idle()
        assertEquals(listOf(false, false), cards.map { it.isClickable })
        // New unspent sunshine and water rows written in a transaction make both cards clickable
        // again after the looper runs. So the screen follows Realm changes rather than reading the
        // counts once.
        MainRealm.realm.executeTransaction { realm ->
            realm.copyToRealm(SunshineModel().apply { deviceModelNumber = "LAMP1"; gainTime = Date() })
            realm.copyToRealm(WaterModel().apply { deviceModelNumber = "PEN1"; gainTime = Date() })
        }
        idle()
        assertEquals(listOf(true, true), cards.map { it.isClickable })
    }

    @Test
    fun noGrowthWithoutSunshineOrWater() {
        // With nothing to spend, both clicks leave growth at 14. Both the stored model and the
        // text are checked, so neither Realm nor the screen moves.
        startGarden(sunshine = 0, water = 0, fruit = 0)
        val model = planted(type = 2, location = 1, growth = 14)
        val activity = plantScreen(1)
        activity.findViewById<View>(R.id.cardViewSunshine).performClick()
        activity.findViewById<View>(R.id.cardViewWater).performClick()
        idle()
        assertEquals(14, model.Growth)
        assertEquals("14 / 15", activity.text(R.id.textGrowth))
        assertEquals(0, GardenManager.fruitResults.size)
    }

    @Test
    fun growthStopsAtItsVolume() {
        // Growth is already at the volume of 15 before any click.
        startGarden(sunshine = 1, water = 1, fruit = 0)
        val model = planted(type = 5, location = 2, growth = 15)
        val activity = plantScreen(2)
        // At full growth the sunshine click only shows the growth-max toast, which is checked
        // before idling.
        activity.findViewById<View>(R.id.cardViewSunshine).performClick()
        assertEquals(activity.getString(R.string.activity_plant_growth_max), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.cardViewWater).performClick()
        idle()
        assertEquals(15, model.Growth)
        // One sunshine and one water are still listed, so nothing was spent. No fruit comes from
        // clicks past the volume.
        assertEquals(1, GardenManager.sunshineResults.size)
        assertEquals(1, GardenManager.waterResults.size)
        assertEquals(0, GardenManager.fruitResults.size)
    }

    @Test
    fun plantDialogShowsAPlant() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        // A plain Activity is enough to host the dialog fragment.
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        // The dialog receives plant 3 directly and is shown under its TAG, so it can be found
        // again after recreation.
        PlantDialogFragment(PlantManager.plants[3]).show(screen.get().fragmentManager, PlantDialogFragment.TAG)
        // Runs the show transaction now, so the fragment exists before the screen is recreated.
        screen.get().fragmentManager.executePendingTransactions()
        // Re-created with its screen, the dialog shows the same plant.
        screen.recreate()
        // It is looked up again by TAG because recreate() builds a new activity, and the fragment
        // instance comes back through that activity's fragment manager.
        val dialog = screen.get().fragmentManager.findFragmentByTag(PlantDialogFragment.TAG) as PlantDialogFragment
        val view = dialog.view!!
        assertEquals(PlantManager.plants[3].name, view.findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals(PlantManager.plants[3].description, view.findViewById<TextView>(R.id.textViewDescription).text.toString())
        assertEquals(R.drawable.plant_grade3_name3_stage3, drawn(view.findViewById(R.id.imageView)))
        assertTrue(dialog.dialog.isShowing)
        // The fab dismisses the dialog, which is no longer added once the looper has run.
        view.findViewById<View>(R.id.fab).performClick()
        idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun plantListDialogHandsBackThePickedPlant() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every callback adds an entry, so a repeated callback would show up as a second element.
        val picked = mutableListOf<Int>()
        val dialog = PlantListDialogFragment()
        // The listener is set before show, so it is in place when a row is clicked.
        dialog.listener = object : PlantListDialogFragment.Listener {
            override fun onSelected(position: Int) {
                picked.add(position)
            }
        }
        dialog.show(activity.fragmentManager, PlantListDialogFragment.TAG)
        activity.fragmentManager.executePendingTransactions()
        val recycler = dialog.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // The list has one row per entry in PlantManager.plants.
        assertEquals(PlantManager.plants.size, recycler.adapter!!.itemCount)
        val item = row(recycler, 2)
        assertEquals(PlantManager.plants[2].name, item.findViewById<TextView>(R.id.textName).text.toString())
        item.findViewById<View>(R.id.cardView).performClick()
        // Advances the main looper clock by 200 ms so that tasks posted with a delay after the
        // click also run. Both the callback and the dismissal can then be observed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Exactly one callback arrives, carrying the clicked index 2.
        assertEquals(listOf(2), picked)
        assertFalse(dialog.isAdded)
    }
}
