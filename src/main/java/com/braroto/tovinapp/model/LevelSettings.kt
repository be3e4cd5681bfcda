/*
 * Holds a fixed table of levels keyed by grade and stage, each with a worm limit and an award,
 * plus one level-up time constant.
 */
package com.braroto.tovinapp.model

object LevelSettings {
    /**
     * All properties are var, so changing an entry in settings changes it for every reader of this
     * shared object.
     */
    data class Level(
            var grade: Int,
            var stage: Int,
            var wormLimit: Int,
            var award: Int
    )


    /**
     * Entries are ordered by grade, then stage: grade 0 has stages 0 to 8, grade 1 has 0 to 14 and
     * grade 2 has 0 to 9, 34 in all. As the grade rises, the worm limit falls 2, 1, 0 and the
     * award rises 1, 3, 6. Grade 1 stage 0 sits at index 9 and grade 2 stage 0 at index 24.
     */
    val settings = arrayOf(
                        Level(0, 0, 2, 1),
                        Level(0, 1, 2, 1),
                        Level(0, 2, 2, 1),
                        Level(0, 3, 2, 1),
                        Level(0, 4, 2, 1),
                        Level(0, 5, 2, 1),
                        Level(0, 6, 2, 1),
                        Level(0, 7, 2, 1),
                        Level(0, 8, 2, 1),

                        Level(1, 0, 1, 3),
                        Level(1, 1, 1, 3),
                        Level(1, 2, 1, 3),
                        Level(1, 3, 1, 3),
                        Level(1, 4, 1, 3),
                        Level(1, 5, 1, 3),
                        Level(1, 6, 1, 3),
                        Level(1, 7, 1, 3),
                        Level(1, 8, 1, 3),
                        Level(1, 9, 1, 3),
                        Level(1, 10, 1, 3),
                        Level(1, 11, 1, 3),
                        Level(1, 12, 1, 3),
                        Level(1, 13, 1, 3),
                        Level(1, 14, 1, 3),

                        Level(2, 0, 0, 6),
                        Level(2, 1, 0, 6),
                        Level(2, 2, 0, 6),
                        Level(2, 3, 0, 6),
                        Level(2, 4, 0, 6),
                        Level(2, 5, 0, 6),
                        Level(2, 6, 0, 6),
                        Level(2, 7, 0, 6),
                        Level(2, 8, 0, 6),
                        Level(2, 9, 0, 6)
            )

    const val levelUpTime  = 300
}
