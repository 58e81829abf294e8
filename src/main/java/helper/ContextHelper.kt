/*
 * Keeps the Application in one field, written by init and read by every helper that needs
 * resources or a context. The getters ignore their argument and return that same object. The
 * fragment helper falls back to it while the fragment has no activity.
 */
package helper

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment

/**
 * The application context for code that has none at hand (stores, beans, utils, adapters), with
 * the small view and bitmap helpers that go with it. AppBootstrap sets it up from GodApp.onCreate,
 * so nothing here may be used before the application is created.
 */
object ContextHelper {

    /**
     * Reading it before init throws UninitializedPropertyAccessException, so the getters and
     * dpToPx all fail that way until then.
     */
    private lateinit var application: Application

    /**
     * A second call simply replaces the stored application.
     */
    fun init(app: Application) {
        application = app
    }

    /**
     * The Application object itself, whatever the caller passes; callers cast it to GodApp.
     */
    fun getApplication(@Suppress("UNUSED_PARAMETER") owner: Any?): Application {
        return application
    }

    /**
     * The application context. The argument only names the caller, so views built with it get no
     * activity theme.
     */
    fun getContext(@Suppress("UNUSED_PARAMETER") owner: Any?): Context {
        return application
    }

    /**
     * The fragment's activity, or the application while it is detached. It must not call the
     * fragment's getContext, which BaseActivityFragment routes back here.
     */
    fun getFragmentContext(fragment: Fragment): Context {
        return fragment.activity ?: application
    }

    /**
     * Whole pixels, rounded, for the screen density.
     */
    fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. At density
        // 2.75, 10 dp is 27.5 + 0.5 = 28.0, giving 28, and 3 dp is 8.25 + 0.5 = 8.75, giving 8.
        return (dp * application.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Null and already recycled bitmaps are skipped.
     */
    fun recycle(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * Runs the block once the view is laid out: at once if it already is, else after its next
     * layout.
     */
    fun runOnLayout(view: View, block: () -> Unit) {
        view.doOnLayout { block() }
    }
}
