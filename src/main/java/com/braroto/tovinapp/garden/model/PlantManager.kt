/*
 * Builds a fixed catalogue of twelve game plants once and exposes it as the plants array.
 * PlantManager is a Kotlin object, so its init block runs on first access, and every name,
 * pattern, season and description is read from string resources through MainApplication.instance,
 * which must already be set by then. Each Plant copies its vararg stages into an ArrayList in the
 * order given. In all twelve entries the stage thresholds run 3, 5, 10, 15, and the last one
 * equals growthVolume 15. Its image also matches the plant's final imageRes.
 */
package com.braroto.tovinapp.garden.model

import android.util.Log
import com.braroto.tovinapp.MainApplication
import com.braroto.tovinapp.R
import kotlin.properties.Delegates

//This class manages the plants which are stored in our game
object PlantManager {
    // This class represents a Plant Stage
    data class PlantStage(
        val growthThreshold: Int,
        val imageRes: Int
    )

    // This class represents a Plant
    class Plant(
        val name: String,
        val plantingPattern: String,
        val plantingSeason: String,
        val plantingTemperature: String,
        val plantingDifficulty: Int,
        val sunshineRequirement: Int,
        val waterRequirement: Int,
        val description: String,
        val growthVolume: Int, //Required for full growth
        val fruitVolume: Int, //Produced upon harvesting
        val seedPrice: Int,
        val imageRes: Int, //final plant image
        vararg stages: PlantStage
    ) {
        /**
         * Mutable list of stages in constructor order, so index 0 is the earliest stage; here each
         * plant ends up with four entries.
         */
        var stages: ArrayList<PlantStage>

        /**
         * Inside this block the bare name stages means the vararg constructor parameter, which
         * shadows the property, so this.stages is needed to reach the list.
         */
        init {
            // The list starts empty and is filled below; a plant built with no stages keeps an
            // empty list.
            this.stages = arrayListOf<PlantStage>()
            // Walks the vararg array in call order, so the stage sequence is exactly the argument
            // sequence at the call site.
            for (s in stages) {
                // Adds to the list, not the parameter array, so the list owns the entries.
                this.stages.add(s)
            }
        }

    }

    /**
     * Tag used by Log.i in init to mark when the catalogue is built.
     */
    private val TAG = "PlantManager" //logging

    //PlantManager will store all plants
    var plants: Array<Plant> by Delegates.notNull()

    /**
     * Runs once per process, on the first access to PlantManager, because Kotlin object
     * initialisation happens in the class's static initialiser.
     */
    init {
        // Logged once per process, so it shows when the plant catalogue was first touched.
        Log.i(TAG, "init")

        //We create all existing plants
        var allPlants = arrayOfNulls<Plant>(12)

        //plant0
        var plantName: String = MainApplication.instance.getString(R.string.plant_manager_plant0_name)
        // plantName, pattern, season and description are reused for each plant, so each block must
        // overwrite all four before building its Plant.
        var pattern: String = MainApplication.instance.getString(R.string.plant_manager_plant0_planting_pattern)
        // Season text is localised from resources, while the temperature range below is a literal
        // string.
        var season: String = MainApplication.instance.getString(R.string.plant_manager_plant0_planting_season)
        // Description text is also taken from resources at build time, so it follows the device
        // locale when init runs.
        var description: String = MainApplication.instance.getString(R.string.plant_manager_plant0_description)
        // Arguments in order: temperature range "15-32℃", difficulty 3, sunshine 3, water 3,
        // growthVolume 15, fruitVolume 12, seedPrice 0, final image, then four stages at
        // thresholds 3, 5, 10 and 15.
        allPlants[0] = Plant(plantName, pattern, season, "15-32℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name0_stage3,
            PlantStage(3, R.drawable.plant_grade3_name0_stage0),
            PlantStage(5, R.drawable.plant_grade3_name0_stage1),
            PlantStage(10, R.drawable.plant_grade3_name0_stage2),
            PlantStage(15, R.drawable.plant_grade3_name0_stage3)
        )

        //plant1
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant1_name)
        // Same pattern as plant0, with a temperature range of "10-25℃" and all other numbers
        // unchanged.
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant1_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant1_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant1_description)
        // Stored at index 1, so a plant's position in plants follows its block order here.
        allPlants[1] = Plant(plantName, pattern, season, "10-25℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name1_stage3,
            PlantStage(3, R.drawable.plant_grade3_name1_stage0),
            PlantStage(5, R.drawable.plant_grade3_name1_stage1),
            PlantStage(10, R.drawable.plant_grade3_name1_stage2),
            PlantStage(15, R.drawable.plant_grade3_name1_stage3)
        )

        //plant2
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant2_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant2_planting_pattern)
        // The resource key is used as declared in R.string; renaming it here alone would not
        // compile.
        season = MainApplication.instance.getString(R.string.plant_manager_plant2_planting_seanson)
        description = MainApplication.instance.getString(R.string.plant_manager_plant2_description)
        // Differs from plant0 in range "20-25℃" and water requirement 2 instead of 3.
        allPlants[2] = Plant(plantName, pattern, season, "20-25℃", 3, 3, 2, description, 15, 12, 0,
            R.drawable.plant_grade3_name2_stage3,
            PlantStage(3, R.drawable.plant_grade3_name2_stage0),
            PlantStage(5, R.drawable.plant_grade3_name2_stage1),
            PlantStage(10, R.drawable.plant_grade3_name2_stage2),
            PlantStage(15, R.drawable.plant_grade3_name2_stage3)
        )

        //plant3
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant3_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant3_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant3_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant3_description)
        // Range "5-25℃"; the other numeric values match plant0.
        allPlants[3] = Plant(plantName, pattern, season, "5-25℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name3_stage3,
            PlantStage(3, R.drawable.plant_grade3_name3_stage0),
            PlantStage(5, R.drawable.plant_grade3_name3_stage1),
            PlantStage(10, R.drawable.plant_grade3_name3_stage2),
            PlantStage(15, R.drawable.plant_grade3_name3_stage3)
        )

        //plant4
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant4_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant4_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant4_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant4_description)
        // Range "20-30℃"; the numbers match plant0.
        allPlants[4] = Plant(plantName, pattern, season, "20-30℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name4_stage3,
            PlantStage(3, R.drawable.plant_grade3_name4_stage0),
            PlantStage(5, R.drawable.plant_grade3_name4_stage1),
            PlantStage(10, R.drawable.plant_grade3_name4_stage2),
            PlantStage(15, R.drawable.plant_grade3_name4_stage3)
        )

        //plant5
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant5_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant5_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant5_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant5_description)
        // The only plant here with sunshine 4, paired with water 2 and range "10-25℃".
        allPlants[5] = Plant(plantName, pattern, season, "10-25℃", 3, 4, 2, description, 15, 12, 0,
            R.drawable.plant_grade3_name5_stage3,
            PlantStage(3, R.drawable.plant_grade3_name5_stage0),
            PlantStage(5, R.drawable.plant_grade3_name5_stage1),
            PlantStage(10, R.drawable.plant_grade3_name5_stage2),
            PlantStage(15, R.drawable.plant_grade3_name5_stage3)
        )

        //plant6
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant6_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant6_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant6_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant6_description)
        // Water requirement 4 with sunshine 3, range "10-25℃".
        allPlants[6] = Plant(plantName, pattern, season, "10-25℃", 3, 3, 4, description, 15, 12, 0,
            R.drawable.plant_grade3_name6_stage3,
            PlantStage(3, R.drawable.plant_grade3_name6_stage0),
            PlantStage(5, R.drawable.plant_grade3_name6_stage1),
            PlantStage(10, R.drawable.plant_grade3_name6_stage2),
            PlantStage(15, R.drawable.plant_grade3_name6_stage3)
        )

        //plant7
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant7_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant7_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant7_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant7_description)
        // Same numbers as plant1: range "10-25℃", difficulty, sunshine and water all 3.
        allPlants[7] = Plant(plantName, pattern, season, "10-25℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name7_stage3,
            PlantStage(3, R.drawable.plant_grade3_name7_stage0),
            PlantStage(5, R.drawable.plant_grade3_name7_stage1),
            PlantStage(10, R.drawable.plant_grade3_name7_stage2),
            PlantStage(15, R.drawable.plant_grade3_name7_stage3)
        )

        //plant8
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant8_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant8_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant8_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant8_description)
        // Repeats plant0's range "15-32℃" and its numbers; only the strings and images differ.
        allPlants[8] = Plant(plantName, pattern, season, "15-32℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name8_stage3,
            PlantStage(3, R.drawable.plant_grade3_name8_stage0),
            PlantStage(5, R.drawable.plant_grade3_name8_stage1),
            PlantStage(10, R.drawable.plant_grade3_name8_stage2),
            PlantStage(15, R.drawable.plant_grade3_name8_stage3)
        )

        //plant9
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant9_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant9_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant9_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant9_description)
        // Like plant6: water 4, sunshine 3, range "10-25℃".
        allPlants[9] = Plant(plantName, pattern, season, "10-25℃", 3, 3, 4, description, 15, 12, 0,
            R.drawable.plant_grade3_name9_stage3,
            PlantStage(3, R.drawable.plant_grade3_name9_stage0),
            PlantStage(5, R.drawable.plant_grade3_name9_stage1),
            PlantStage(10, R.drawable.plant_grade3_name9_stage2),
            PlantStage(15, R.drawable.plant_grade3_name9_stage3)
        )

        //plant10
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant10_name)
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant10_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant10_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant10_description)
        // Narrowest range in the list, "25-28℃", with all other numbers matching plant0.
        allPlants[10] = Plant(plantName, pattern, season, "25-28℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name10_stage3,
            PlantStage(3, R.drawable.plant_grade3_name10_stage0),
            PlantStage(5, R.drawable.plant_grade3_name10_stage1),
            PlantStage(10, R.drawable.plant_grade3_name10_stage2),
            PlantStage(15, R.drawable.plant_grade3_name10_stage3)
        )

        //plant11
        plantName = MainApplication.instance.getString(R.string.plant_manager_plant11_name)
        // The last entry follows the same four-string pattern; its Plant uses range "10-25℃" and
        // the common numbers 3, 3, 3, 15, 12, 0.
        pattern = MainApplication.instance.getString(R.string.plant_manager_plant11_planting_pattern)
        season = MainApplication.instance.getString(R.string.plant_manager_plant11_planting_season)
        description = MainApplication.instance.getString(R.string.plant_manager_plant11_description)
        // allPlants was sized 12, so indexes 0 to 11 must all be filled. The cast that follows does
        // not check elements, so an unfilled slot would stay null inside a non-null Array<Plant> and
        // only fail when read. Adding a plant means growing the array size as well.
        allPlants[11] = Plant(plantName, pattern, season, "10-25℃", 3, 3, 3, description, 15, 12, 0,
            R.drawable.plant_grade3_name11_stage3,
            PlantStage(3, R.drawable.plant_grade3_name11_stage0),
            PlantStage(5, R.drawable.plant_grade3_name11_stage1),
            PlantStage(10, R.drawable.plant_grade3_name11_stage2),
            PlantStage(15, R.drawable.plant_grade3_name11_stage3)
        )

        //Store the filled array as the plant list
        @Suppress("UNCHECKED_CAST")
        plants = allPlants as Array<Plant>
    }
}
