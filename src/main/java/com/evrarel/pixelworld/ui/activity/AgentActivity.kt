/*
 * Hosts a single BaseActivityFragment chosen by the class name in the launching intent. The
 * fragment is created by reflection and given the intent's extras as its arguments, and the
 * activity finishes at once if that fails. The activity passes activity results, back presses and
 * options-menu creation to the fragment it holds. When started with extraLaunchFromExternal set,
 * the activity finishes as soon as it is stopped.
 */
package com.evrarel.pixelworld.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import app.binding.ActivityBaseBinding
import app.ui.fragment.BaseActivityFragment

class AgentActivity : BaseNoTitleActivity() {

    companion object {
        const val extraFragmentClassName = "extra_fragment_classname"
        const val extraFragment = "extra_fragment"
        const val extraLaunchFromExternal = "extra_launch_from_external"
    }

    private var currentFragment: BaseActivityFragment? = null
    private var launchedExternally: Boolean = false

    private lateinit var binding: ActivityBaseBinding


    /**
     * The fragment must be non-null; it replaces whatever is in R.id.base and becomes the target
     * for forwarded calls.
     */
    fun showFragment(fragment: BaseActivityFragment?) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        currentFragment = fragment
        fragmentTransaction.replace(R.id.base, fragment!!)
        fragmentTransaction.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    // Back presses are handled by the hosted fragment
    override fun onBackPressed() {
        currentFragment?.finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val clsName = intent.getStringExtra(extraFragmentClassName)
        intent.getIntExtra(extraFragment, -1)
        launchedExternally = intent.getBooleanExtra(extraLaunchFromExternal, false)
        val bundle = getIntent().extras
        // The hosted fragment is instantiated from the class name passed in the intent
        var newInstance: BaseActivityFragment? = null
        // Needs a public no-argument constructor. An unknown class, a type that is not a
        // BaseActivityFragment or a failing constructor leaves newInstance null.
        try {
            if (!TextUtils.isEmpty(clsName)) {
                newInstance = Class.forName(clsName).newInstance() as BaseActivityFragment
            }
        } catch (ignored: Exception) {
        }
        if (newInstance != null) {
            // The arguments are all of the intent's extras, including the class name itself.
            newInstance.arguments = bundle
            showFragment(newInstance)
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // currentFragment is set whenever onCreate gets this far, because otherwise it has already
        // called finish().
        currentFragment!!.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onStop() {
        super.onStop()
        // An activity started from outside the app ends once it leaves the screen, so returning to
        // the app does not show it again.
        if (launchedExternally) {
            finish()
        }
    }
}
