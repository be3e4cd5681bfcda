/*
 * Checks the garden screens against Realm rows built by hand. startGarden clears plants, sunshine,
 * water and fruit and stores fresh counts, and planted buys a seed and plants it in garden 1
 * through GardenManager. The tests then build GardenActivity or SeedsActivity and read drawables,
 * counts and started intents. After each change the tests call idle so the screens' updates have
 * run. Two tests destroy their screen and check that later changes no longer reach it.
 */
package com.braroto.tovinapp.garden

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.garden.view.GardenActivity
import com.braroto.tovinapp.garden.view.GardenManager
import com.braroto.tovinapp.garden.view.PlantActivity
import com.braroto.tovinapp.garden.view.SeedsActivity
import com.braroto.tovinapp.garden.view.StoreActivity
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.stubs.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration
import java.util.Date

/** Empties the garden's rows, then stores sunshine, water and fruit as LampController, PencapController and GardenManager do. */
fun startGarden(sunshine: Int, water: Int, fruit: Int) {
    // Only read, for the access itself; the application is then created, since LazyApplication
    // defers it.
    AccountServer.shared
    RuntimeEnvironment.getApplication()
    // Deletes and inserts in one transaction, so listeners see a single change. Every inserted row
    // is stamped now and has no spend time.
    MainRealm.realm.executeTransaction { realm ->
        realm.where(PlantModel::class.java).findAll().forEach { it.deleteFromRealm() }
        realm.where(SunshineModel::class.java).findAll().forEach { it.deleteFromRealm() }
        realm.where(WaterModel::class.java).findAll().forEach { it.deleteFromRealm() }
        realm.where(FruitModel::class.java).findAll().forEach { it.deleteFromRealm() }
        repeat(sunshine) {
            realm.copyToRealm(SunshineModel().apply { deviceModelNumber = "LAMP1"; gainTime = Date(); syncTime = Date(); source = SunshineModel.Source.Lamp.value })
        }
        repeat(water) {
            realm.copyToRealm(WaterModel().apply { deviceModelNumber = "PEN1"; gainTime = Date(); syncTime = Date(); source = WaterModel.Source.Pencap.value })
        }
        repeat(fruit) { realm.copyToRealm(FruitModel().apply { type = 0; gainTime = Date() }) }
    }
    // Read for the access itself, before idle runs what is queued on the main looper.
    GardenManager.plantResults
    idle()
}

/** A seed bought and planted in garden 1 by GardenManager, grown to [growth]. */
fun planted(type: Int, location: Int, growth: Int): PlantModel {
    // purchaseSeed may return null, and the test fails here if it does. Growth is set inside a
    // transaction, as writes to a managed Realm object require.
    val seed = GardenManager.purchaseSeed(type)!!
    GardenManager.plantSeed(seed, 1, location)
    MainRealm.realm.executeTransaction { seed.Growth = growth }
    return seed
}

/**
 * Resource id that the ImageView's drawable was created from; any other view type fails the cast.
 */
fun drawn(view: View): Int = shadowOf((view as ImageView).drawable).createdFromResId

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The RecyclerView's row at [position], once laid out. */
fun row(recycler: RecyclerView, position: Int): View {
    idle()
    // Measured and laid out at 1080 by 1920 so the RecyclerView creates its view holders; without
    // layout findViewHolderForAdapterPosition returns null and the !! fails.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    recycler.layout(0, 0, 1080, 1920)
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Every text shown under [view], Snackbars included. */
fun texts(view: View): List<String> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else if (view is TextView) listOf(view.text.toString()) else emptyList()

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GardenTest {

    // Asserts the click was handled, then pops the next started intent and checks its target and
    // slot extras; the -1 defaults make a missing extra fail.
    private fun clickOpens(activity: Activity, view: View, screen: Class<*>, location: Int) {
        assertTrue(view.performClick())
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("garden", -1))
        assertEquals(location, started.getIntExtra("location", -1))
    }

    @Test
    fun gardenDrawsPlantsByStageAndOpensStoreSeedsOrPlant() {
        startGarden(sunshine = 2, water = 0, fruit = 3)
        planted(type = 0, location = 2, growth = 5)
        val screen = Robolectric.buildActivity(GardenActivity::class.java).setup()
        val activity = screen.get()
        assertEquals("2", activity.findViewById<TextView>(R.id.textSunshine).text.toString())
        assertEquals("3", activity.findViewById<TextView>(R.id.textFruit).text.toString())
        // growth 5 has passed threshold 3, not 5
        assertEquals(R.drawable.plant_grade3_name0_stage1, drawn(activity.findViewById(R.id.imagePlant2)))
        // Empty slots differ by grid: the garden grid draws ic_add, while the grade-1 fragment
        // draws the platform's ic_input_add.
        assertEquals(R.drawable.ic_add, drawn(activity.findViewById(R.id.imagePlant0)))
        val grade1 = activity.fragmentManager.findFragmentById(R.id.fragmentGardenGrade1).view!!
        assertEquals(R.drawable.plant_grade3_name0_stage1, drawn(grade1.findViewById(R.id.imageViewFlower02)))
        assertEquals(android.R.drawable.ic_input_add, drawn(grade1.findViewById(R.id.imageViewFlower00)))
        assertNotNull(activity.fragmentManager.findFragmentById(R.id.fragmentGardenGrade2).view)

        // a plant set while the garden is open is drawn when Realm reports it, and the count follows;
        // slot 15 is the garden grid's alone (the grade-1 grid has 15 slots)
        planted(type = 1, location = 15, growth = 15)
        // Spending the first sunshine drops the shown count from 2 to 1, and the plant at slot 15
        // with growth 15 is drawn at stage 3.
        MainRealm.realm.executeTransaction { GardenManager.sunshineResults.first().SpendTime = Date() }
        idle()
        assertEquals(R.drawable.plant_grade3_name1_stage3, drawn(activity.findViewById(R.id.imagePlant15)))
        assertEquals("1", activity.findViewById<TextView>(R.id.textSunshine).text.toString())

        // Empty slots open the store from the garden grid but the seeds screen from the grade-1
        // grid; planted slots open the plant screen from both.
        clickOpens(activity, activity.findViewById(R.id.imagePlant0), StoreActivity::class.java, 0)
        clickOpens(activity, activity.findViewById(R.id.imagePlant2), PlantActivity::class.java, 2)
        clickOpens(activity, grade1.findViewById(R.id.imageViewFlower00), SeedsActivity::class.java, 0)
        clickOpens(activity, grade1.findViewById(R.id.imageViewFlower02), PlantActivity::class.java, 2)

        // Once destroyed, the garden screen no longer follows the plants.
        screen.pause().stop().destroy()
        // Slot 5 must still draw the empty icon.
        planted(type = 2, location = 5, growth = 0)
        idle()
        assertEquals(R.drawable.ic_add, drawn(activity.findViewById(R.id.imagePlant5)))
    }

    @Test
    fun seedsScreenPlantsABoughtSeedInTheSlot() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        // Bought first, type 4 is expected in row 0.
        val seed = GardenManager.purchaseSeed(4)!!
        val other = GardenManager.purchaseSeed(3)!!
        val activity = Robolectric.buildActivity(SeedsActivity::class.java,
                Intent().putExtra("garden", 1).putExtra("location", 6)).setup().get()
        val item = row(activity.findViewById(R.id.recyclerView), 0)
        assertEquals(PlantManager.plants[4].name, item.findViewById<TextView>(R.id.textName).text.toString())
        // A double tap plants one seed.
        item.findViewById<View>(R.id.cardView).performClick()
        item.findViewById<View>(R.id.cardView).performClick()
        // Runs the looper 400 ms past the taps so delayed work has run; the planted seed leaves
        // seedResults, which then holds only other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNotNull(seed.PlantTime)
        assertEquals(1, seed.Garden)
        assertEquals(6, seed.Location)
        assertEquals(listOf(other), GardenManager.seedResults.toList())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun negativeSlotsPlantNothing() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        val seed = GardenManager.purchaseSeed(3)!!
        // A garden of -1 and a location of -1 are each refused: PlantTime stays null and Garden
        // keeps -1.
        GardenManager.plantSeed(seed, -1, 0)
        GardenManager.plantSeed(seed, 1, -1)
        assertNull(seed.PlantTime)
        assertEquals(-1, seed.Garden)
        // the seeds screen opened without a slot leaves the seed as it is
        val screen = Robolectric.buildActivity(SeedsActivity::class.java).setup()
        val activity = screen.get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        row(list, 0).findViewById<View>(R.id.cardView).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(seed.PlantTime)
        assertEquals(listOf(seed), GardenManager.seedResults.toList())
        assertFalse(activity.isFinishing)

        // once the screen is destroyed, its list no longer follows the seeds
        val adapter = list.adapter!!
        // Counts onChanged calls; after destroy, buying a seed must cause none.
        var changes = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        screen.pause().stop().destroy()
        GardenManager.purchaseSeed(3)
        idle()
        assertEquals(0, changes)
    }
}
