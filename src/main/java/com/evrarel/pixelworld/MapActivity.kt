package com.evrarel.pixelworld

import android.content.Intent
import android.os.Bundle
import app.binding.MapBinding
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import guidebase.Guide
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The world map, the home screen LaunchActivity opens once the user's data is set up. This first
 * form only shows the map layout and the members its helper classes use; LaunchActivity hands it
 * the townlets and the map through DataCache under townletsKey and itemMapKey.
 */
class MapActivity : BaseNoTitleActivity(), CoroutineScope {

    companion object {
        val townletsKey = "${MapActivity::class.java.name}.townlets"
        val itemMapKey = "${MapActivity::class.java.name}.itemMap"
    }

    lateinit var binding: MapBinding

    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * The first-run guide, shown by MapActivityGlobalLayoutListener once llEnter is measured.
     */
    var guide: Guide? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        refreshProps()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Shows the user's key count.
     */
    fun refreshProps() {
        binding.tvKeyNum.text = GameProps.keyCount.toString()
    }

    /**
     * Signs in to the Google account the user picks, in place of the current one.
     */
    fun continueSignIn() {
        launch {
            val credential = AuthManager.instance.googleSignIn(this@MapActivity, getString(R.string.default_web_client_id))
            if (credential != null) {
                signInWithToken(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                toastOne(R.string.load_fail)
            }
        }
    }

    /**
     * Signs in with a Google ID token, then starts again from LaunchActivity, which loads that
     * user's data.
     */
    suspend fun signInWithToken(idToken: String?) {
        val result = try {
            idToken?.let { AuthManager.instance.firebaseAuthByGoogleWithTimeout(it) }
        } catch (_: Throwable) {
            null
        }
        if (result?.user != null) {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            toastOne(R.string.load_fail)
        }
    }
}
