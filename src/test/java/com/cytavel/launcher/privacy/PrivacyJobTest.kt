package com.cytavel.launcher.privacy

import android.content.Intent
import com.cytavel.launcher.R
import com.cytavel.launcher.home.HomeActivity
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.sp.SettingsDataStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class PrivacyJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun agreeingAfterTheNoticeAndTheDetailOpensHome() {
        SettingsDataStore().setPriKnow(false)
        val host = TvHost().install("com.example.live", "演示直播")
        host.start(Intent(host.app, PrivacyAgreementPage::class.java))
        // PerRequestDialog first; OK is its only button.
        host.press("DPAD_CENTER")
        assertTrue(SettingsDataStore().isPriKnow())

        host.press("DPAD_CENTER")
        assertTrue(host.top is PrivacyAgreementDetail)

        host.press("BACK", "DPAD_RIGHT", "DPAD_CENTER").settle(1000)
        assertTrue(SettingsDataStore().isAgreement())
        assertTrue(host.top is HomeActivity)
    }

    @Test
    fun refusingHidesAgreeAndBackDoesNotLeave() {
        SettingsDataStore().setPriKnow(true)
        val host = TvHost()
        host.start(Intent(host.app, PrivacyAgreementPage::class.java))

        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "BACK")

        assertTrue(host.top is PrivacyAgreementPage)
        assertFalse(host.app.getString(R.string.privacy_agreement_btn4) in host.texts())
        assertTrue(host.texts().contains(host.app.getString(R.string.privacy_agreement_content2)))
    }
}
