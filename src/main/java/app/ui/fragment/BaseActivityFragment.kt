/*
 * Fragment base that keeps its host as a BaseActivity when it is one, so finishActivity can close
 * it; getContext is taken from ContextHelper.
 */
package app.ui.fragment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import helper.ContextHelper
import com.evrarel.pixelworld.base.BaseActivity

open class BaseActivityFragment : Fragment(){
    private var activity: BaseActivity? = null

    override fun getContext(): Context? {
        return ContextHelper.getFragmentContext(this)
    }

    /**
     * Does nothing if the host was not a BaseActivity at onCreate.
     */
    fun finishActivity() {
        activity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getActivity() == null) {
            return
        }
        if (getActivity() is BaseActivity) {
            activity = getActivity() as BaseActivity?
        }
    }
}
