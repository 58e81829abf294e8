/*
 * Turns unit counts into a percentage and formats it, truncating the value to one decimal by
 * default. getProgress reserves 100 for an exact match and 0 for no correct units, so partial work
 * never shows as 0 or 100.
 */
package com.evrarel.pixelworld.utils

class TownletUtil private constructor() {

    companion object {
        fun getProgress(totalUnit: Long, rightUnit: Long) : Float {
            var progress = if (totalUnit != 0L) {
                if (totalUnit == rightUnit) {
                    100F
                } else {
                    // Worked through: 1 correct unit of 200 gives 1 / 2.0 = 0.5, and 199 of 200
                    // gives 99.5; a rightUnit above totalUnit, such as 150 of 100, gives 150 and
                    // is not clamped.
                    rightUnit / (totalUnit / 100F)
                }
            } else {
                0F
            }
            if (totalUnit != rightUnit && progress == 100F) {
                progress = 99F
            }

            // With totalUnit 0 and rightUnit 5, the branch above yields 0, and this check raises
            // it to 1.
            if (rightUnit != 0L && progress == 0F) {
                progress = 1F
            }
            return progress
        }

        /**获取当前进度*/
        fun getProgressText(progress: Float, num: Float = 10F): String {
            // The check only tests whether the scaled value is a whole multiple of num: with num
            // 10, 42 gives "42%", while 42.37 becomes floor(423.7) / 10 = "42.3%".
            val progressText = if (progress * num % num == 0F) {
                (progress.toInt()).toString()
            } else {
                ((Math.floor((progress * num).toDouble())) / num).toString()
            }
            return "$progressText%"
        }

        /**
         * Follows the same steps as getProgressText without appending the percent sign.
         */
        fun getProgressTextNoPer(progress: Float, num: Float = 10F): String {
            return if (progress * num % num == 0F) {
                (progress.toInt()).toString()
            } else {
                ((Math.floor((progress * num).toDouble())) / num).toString()
            }
        }


    }
}
