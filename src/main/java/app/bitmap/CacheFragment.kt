package app.bitmap

import androidx.fragment.app.Fragment

class CacheFragment : Fragment() {
    companion object {
    }

    var request: BitmapLoadManager? = null

    /**
     * Releases this fragment's bitmap references and unregisters it on destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        request?.releaseAll()
        BitmapManagerProvider.removeFragment(this)
    }
}
