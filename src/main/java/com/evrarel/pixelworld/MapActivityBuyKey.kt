package com.evrarel.pixelworld

import com.evrarel.pixelworld.ui.dialog.BuyKeyDialogFragment
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.ui.dialog.showBuyBindDialog
import kotlinx.coroutines.launch

/**
 * Offers the key product to a user with no key. A guest must link a Google account first; when that
 * account already belongs to another user, the alert offers to sign in to it instead.
 */
internal fun MapActivity.showBuyKeyDialog() {
    BuyKeyDialogFragment.newInstance("PROPS_KEY", { refreshProps() }, {
        showBuyBindDialog(2, "", null, null) { showAccountExistAlert() }
    }).show(supportFragmentManager, "buyKeyDialog")
}

private fun MapActivity.showAccountExistAlert() {
    val signIn = getString(R.string.sign_in_google)
    val cancel = getString(R.string.cancel)
    alertFragment(R.string.dialog_tips, R.string.tip_account_exist) {
        setSecondButton(signIn) { launch { signInFromAlert(it, this@showAccountExistAlert) } }
        setFirstButton(cancel)
    }.showDialog(supportFragmentManager, "accountExistDialog")
}
