/*
 * Gives each FragmentActivity one BitmapLoadManager, stored on a headless CacheFragment added to
 * its support FragmentManager under a fixed tag. The context, view, fragment and activity entry
 * points all reach the activity's FragmentManager and then getOrCreateManager. Because commit only
 * schedules the add, managersByFragmentManager holds the new fragment until findFragmentByTag can
 * see it, so quick repeated calls share one fragment. removeFragment drops that entry.
 */
package app.bitmap

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * 图片加载管理器提供者
 */
object BitmapManagerProvider {
    private val managersByFragmentManager = HashMap<FragmentManager, CacheFragment>()

    /**
     * Follows the baseContext chain of ContextWrappers until it finds an activity, and returns
     * null for any other context, such as the application context.
     */
    private fun findFragmentActivity(context: Context): FragmentActivity? {
        if (context is FragmentActivity) {
            return context
        } else if (context is ContextWrapper) {
            return findFragmentActivity(context.baseContext)
        }
        return null
    }

    /**
     * 从指定FragmentManager中获取或创建指定BitmapLoadManager
     */
    @Synchronized
    private fun getOrCreateManager(manager: FragmentManager): BitmapLoadManager {
        var current = manager.findFragmentByTag("com.dombile.pixelworld.bitmap.fragment") as? CacheFragment
        if (current == null) {
            current = managersByFragmentManager[manager]
            // This branch runs only when neither the tag lookup nor the map finds a fragment. The
            // fragment is remembered before commit so later calls see it at once.
            if (current == null) {
                current = CacheFragment()
                managersByFragmentManager[manager] = current
                manager.beginTransaction().add(current, "com.dombile.pixelworld.bitmap.fragment").commit()
            }
        }

        // A fragment that was found may still lack a manager, so one is created on demand.
        if (current.loadManager == null) {
            current.loadManager = BitmapLoadManager()
        }

        return current.loadManager!!
    }

    fun removeFragment(fragment: CacheFragment) {
        // parentFragmentManager throws if the fragment is not attached, so this must be called
        // while it still is.
        managersByFragmentManager.remove(fragment.parentFragmentManager)
    }

    /**
     * 从指定context中获取BitmapLoadManager
     */
    fun getFromContext(context: Context): BitmapLoadManager {
        // Throws for any context that does not unwrap to a FragmentActivity.
        val activity = findFragmentActivity(context)
                ?: throw RuntimeException("not support this context:" + context.javaClass.name)
        return getOrCreateManager(activity.supportFragmentManager)
    }

    /**
     * 从指定view中获取BitmapLoadManager
     */
    fun getFromView(view: View): BitmapLoadManager {
        return getFromContext(view.context)
    }

    /**
     * 从指定fragment中获取BitmapLoadManager
     */
    fun getFromFragment(fragment: Fragment): BitmapLoadManager {
        // requireActivity throws if the fragment is not attached.
        return getOrCreateManager(fragment.requireActivity().supportFragmentManager)
    }

    /**
     * 从指定activity中获取BitmapLoadManager
     */
    fun getFromActivity(activity: FragmentActivity): BitmapLoadManager {
        return getOrCreateManager(activity.supportFragmentManager)
    }

}
