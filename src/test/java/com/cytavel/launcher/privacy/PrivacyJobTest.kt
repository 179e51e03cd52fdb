/*
 * Walks the first-start privacy flow on a TV host that has not agreed: the notice dialog, the
 * agreement page, its detail page and the agree button that leads home. The priKnow and agreement
 * flags live in SettingsDataStore. Each test sets priKnow before starting, so the flag left by an
 * earlier test does not decide whether the notice appears.
 */
package com.cytavel.launcher.privacy

import androidx.fragment.app.FragmentActivity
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
    fun theFirstStartShowsTheAgreementAndAgreeingOpensHome() {
        // With priKnow false, the notice dialog opens over the agreement page.
        SettingsDataStore().setPriKnow(false)
        val host = TvHost(agreed = false).install("com.example.live", "演示直播")
        host.start(TvHost.home())
        assertTrue(host.top is PrivacyAgreementPage)
        // PerRequestDialog first; OK is its only button.
        host.press("DPAD_CENTER")
        assertTrue(SettingsDataStore().isPriKnow())

        host.press("DPAD_CENTER")
        assertTrue(host.top is PrivacyAgreementDetail)

        // BACK leaves the detail page, and right then OK press agree. The settle gives the home
        // page time to open.
        host.press("BACK", "DPAD_RIGHT", "DPAD_CENTER").settle(1000)
        assertTrue(SettingsDataStore().isAgreement())
        assertTrue(host.top is HomeActivity)
        // Later starts go straight home.
        host.start(TvHost.home())
        assertTrue(host.top is HomeActivity)
    }

    @Test
    fun theNoticeShowsOnceWhenThePageIsMadeAnew() {
        SettingsDataStore().setPriKnow(false)
        val host = TvHost(agreed = false)
        // The page is rebuilt before OK, so one OK must still dismiss the notice and leave no
        // PerRequestDialog behind.
        host.start(TvHost.home()).recreate().press("DPAD_CENTER")
        assertTrue(SettingsDataStore().isPriKnow())
        assertTrue((host.top as FragmentActivity).supportFragmentManager.fragments.none { it is PerRequestDialog })
    }

    @Test
    fun refusingHidesAgreeAndBackDoesNotLeave() {
        // priKnow is already true, so no notice covers the page and keys go straight to its
        // buttons.
        SettingsDataStore().setPriKnow(true)
        val host = TvHost(agreed = false)
        host.start(TvHost.home())

        // Two rights move focus to refuse, and OK refuses; the BACK that follows must not leave
        // the agreement page.
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "BACK")

        assertTrue(host.top is PrivacyAgreementPage)
        // After refusing, the privacy_agreement_btn4 text is gone from the screen, and the
        // privacy_agreement_content2 text is shown.
        assertFalse(host.app.getString(R.string.privacy_agreement_btn4) in host.texts())
        assertTrue(host.texts().contains(host.app.getString(R.string.privacy_agreement_content2)))
    }
}
