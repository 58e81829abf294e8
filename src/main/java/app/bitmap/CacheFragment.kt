/*
 * On destroy, releases everything its load manager holds and removes itself from
 * BitmapManagerProvider.
 */
package app.bitmap

import androidx.fragment.app.Fragment

class CacheFragment : Fragment() {
    companion object {
    }

    var loadManager: BitmapLoadManager? = null

    override fun onDestroy() {
        super.onDestroy()
        loadManager?.releaseAll()
        BitmapManagerProvider.removeFragment(this)
    }
}
