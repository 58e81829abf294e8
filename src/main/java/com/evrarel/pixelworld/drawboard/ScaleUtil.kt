package com.evrarel.pixelworld.drawboard

import android.graphics.Point
import android.graphics.PointF
import kotlin.math.min

/**
 * Each ratio is the screen size over the target size; taking the smaller one fits the whole target
 * on screen with its aspect kept. Example: screen
 * 1080x1920, target 100x200 gives min(9.6, 10.8) = 9.6.
 */
abstract class ScaleUtil {
	companion object {
		fun calcScaleFloat(screenWidth: Float, screenHeight: Float, targetWidth: Float, targetHeight: Float): Float {

			val scaleY = (screenHeight / targetHeight)
			var scaleX = (screenWidth / targetWidth)
			return min(scaleX, scaleY)
		}


		fun calcScaleIntDims(screenWidth: Float, screenHeight: Float, targetWidth: Int, targetHeight: Int): Float {
			val scaleY = (screenHeight / targetHeight)
			var scaleX = (screenWidth / targetWidth)

			return min(scaleX, scaleY)
		}

		fun calcIntScale(screenWidth: Int, screenHeight: Int, targetWidth: Int, targetHeight: Int): Int {
			// Each ratio is cut to an integer before the min, so the result is a whole pixel size.
			// It is 0 when the target is bigger than the screen.
			val scaleY = (screenHeight * 1f / targetHeight).toInt()
			var scaleX = (screenWidth * 1f / targetWidth).toInt()

			return min(scaleX, scaleY)
		}

		fun centerPoint(screenWidth: Int, screenHeight: Int, px: Int, column: Int, row: Int): Point {

			var point = Point()
			// Offset that centres a column*px by row*px grid. It is negative when the grid is
			// larger than the screen. Example: (1080 - 50*20) / 2 = 40.
			point.y = (screenHeight - row * px) / 2
			point.x = (screenWidth - column * px) / 2
			return point
		}

		fun centerPointF(screenWidth: Float, screenHeight: Float, px: Float, column: Int, row: Int): PointF {

			var point = PointF()
			point.y = (screenHeight - row * px) / 2
			point.x = (screenWidth - column * px) / 2
			return point
		}
	}
}
