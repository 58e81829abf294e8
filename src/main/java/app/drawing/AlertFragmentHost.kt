package app.drawing

import com.evrarel.pixelworld.bean.DrawMap

/**
 * Listener of the world map view (LargeBitmapView).
 */
interface AlertFragmentHost {
    /**
     * A tap on a townlet, or on empty space with a null map and an empty uuid.
     */
    fun onDrawClick(map: DrawMap?, townletUuid: String = map?.townletUuid ?: "")

    /** The map is laid out and the guide can start. */
    fun onGuideMapReady()

    /** The map and its clouds are loaded. */
    fun onMapLoaded()

    /** The clouds of a townlet have been removed. */
    fun onCloudsRemoved(townletUuid: String?)
}
