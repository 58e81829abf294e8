package com.evrarel.pixelworld

import com.evrarel.pixelworld.ui.dialog.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchActivityTest : AppTestBase() {

    @Test
    fun freshInstallShowsPrivacyConsent() {
        phone.start()

        assertTrue(phone.top() is LaunchActivity)
        assertEquals(listOf(PrivacyDialog::class.java.name), phone.dialogs().map { phone.dialogName(it) })
    }
}
