/*
 * Runs MAIN under Robolectric and checks its buttons, banner, rewarded-ad loading, consent order,
 * Reward Contents dialog and the screens it starts. Each test launches MAIN through the package's
 * launcher intent and then moves time by idling the paused main looper. The consent update and
 * each rewarded-ad load answer one second after they are asked, so a value read before answer()
 * shows the state before that reply. Consent saved by a first launch stays in shared preferences
 * for the rest of the same test, so a second launch there finds it already given.
 */
package com.free.C_300_710_F

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MAINTest {
    /** Starts the app as the launcher does: the activity of its MAIN/LAUNCHER entry. */
    private fun launch(): MAIN {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
        // and !! turns that into an immediate failure.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the launcher activity is not MAIN or a subclass of it.
        val activity = Class.forName(intent.component!!.className).asSubclass(MAIN::class.java)
        // setup() takes the activity through create, start and resume, so everything MAIN does
        // while starting has run before launch returns.
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    /** Lets the stand-ins' network answers (an ad, a consent update) arrive. */
    private fun answer() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets consent answer and waits for the banner, which the ads' IO thread then requests. */
    private fun consented(main: MAIN) {
        answer()
        val banner = main.findViewById<TextView>(R.id.adView)
        // Polls wall-clock time for at most five seconds, sleeping 10 ms and then idling the
        // looper so work posted from the other thread runs; on timeout it returns quietly and the
        // caller's banner assertion fails instead.
        val end = System.nanoTime() + Duration.ofSeconds(5).toNanos()
        while (banner.text.isEmpty() && System.nanoTime() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun click(main: MAIN, button: Int) = main.findViewById<Button>(button).performClick()

    /**
     * Null when no dialog has been shown; the cast throws if the latest dialog is not an AppCompat
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Presses a button of the dialog; the dialog hands the press on through the main looper. */
    private fun press(which: Int) {
        dialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next recorded
     * start, or null when none is left.
     */
    private fun started(main: MAIN) = shadowOf(main).nextStartedActivity?.component?.className

    /**
     * Matches only entries under the tag "Log.d" whose message is exactly this text.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("Log.d").any { it.msg == message }

    /**
     * getDeclaredField throws NoSuchFieldException if MAIN's private field is renamed.
     */
    private fun adsStarted(main: MAIN) = (MAIN::class.java
        .getDeclaredField("isMobileAdsInitializeCalled")
        .apply { isAccessible = true }.get(main) as AtomicBoolean).get()

    @Test
    fun launcherOpensMainWithBannerAndRewardedAdLoad() {
        val main = launch()
        val labels = listOf(R.id.btnDM, R.id.btnTE, R.id.btnPE, R.id.btnRE, R.id.btnVE, R.id.btnPAID)
            .map { main.findViewById<Button>(it).text.toString() }
        // The banner's loadAd sets its text at once, so empty text here means MAIN has not yet
        // requested the banner.
        assertEquals("", main.findViewById<TextView>(R.id.adView).text.toString())
        consented(main)
        val banner = main.findViewById<TextView>(R.id.adView).text.toString()
        println("Started ${main.javaClass.simpleName} \"${main.title}\": $labels, banner \"$banner\"")
        assertEquals(listOf("DEMO", "TRAINING", "PRACTICE", "RANDOM", "VIRTUAL", "PAID"), labels)
        assertEquals("Ad", banner)
        // After consent the rewarded load still needs one more second, which the second answer()
        // supplies.
        assertNull(main.mRewardedAd)
        answer()
        assertNotNull(main.mRewardedAd)
    }

    @Test
    fun adsStartAfterConsentUpdateOnFirstLaunchAndAtOnceWithStoredConsent() {
        val first = launch()
        // On a first launch ads stay uninitialised until the consent update answers.
        assertFalse(adsStarted(first))
        answer()
        assertTrue(adsStarted(first))
        // The second launch finds canRequestAds stored by the first update and starts ads during
        // launch, before any answer.
        assertTrue(adsStarted(launch()))
    }

    @Test
    fun demoOpensWithoutDialogAndLoadsAnotherAd() {
        val main = launch()
        consented(main)
        answer()
        val loaded = main.mRewardedAd
        click(main, R.id.btnDM)
        assertEquals(DEMO::class.java.name, started(main))
        assertNull(dialog())
        answer()
        // The DEMO click requests a new rewarded ad, so one second later the field holds a
        // different instance.
        assertNotSame(loaded, main.mRewardedAd)
    }

    @Test
    fun okShowsLoadedAdOpensTrainingAndDropsSpentAdUntilNextLoad() {
        val main = launch()
        consented(main)
        answer()
        click(main, R.id.btnTE)
        // !! fails here if the click showed no dialog.
        val title = dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!
        assertEquals("Reward Contents", title.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(TRAINING::class.java.name, started(main))
        assertTrue(logged("Ad showed fullscreen content.") && logged("User earned the reward."))
        // The spent ad is cleared at once, and a replacement appears only after the next
        // one-second answer.
        assertNull(main.mRewardedAd)
        answer()
        assertNotNull(main.mRewardedAd)
    }

    @Test
    fun okBeforeAdArrivesStillOpensEachScreen() {
        val main = launch()
        // No answer() runs before these clicks, so no rewarded ad has loaded yet.
        val targets = mapOf(R.id.btnPE to PRACTICE::class, R.id.btnRE to RANDOM::class,
            R.id.btnVE to VIRTUAL::class)
        for ((button, target) in targets) {
            click(main, button)
            press(DialogInterface.BUTTON_POSITIVE)
            assertEquals(target.java.name, started(main))
        }
        // Each OK without an ad logs that it wasn't ready and still starts its screen, and no
        // reward is logged.
        assertTrue(logged("Rewarded ad wasn't ready yet."))
        assertFalse(logged("User earned the reward."))
        answer()
        // One second only lets consent answer; any rewarded ad requested after that would need
        // another second, so the field is still null.
        assertNull(main.mRewardedAd)
    }

    @Test
    fun cancelOpensNothing() {
        val main = launch()
        click(main, R.id.btnTE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(started(main))
    }

    @Test
    fun paidViewsStorePage() {
        val main = launch()
        click(main, R.id.btnPAID)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.free.C_300_710_F"),
            intent.data)
    }

    @Test
    fun eachScreenComesUpWithItsName() {
        for (screen in listOf(DEMO::class, TRAINING::class, PRACTICE::class, RANDOM::class,
            VIRTUAL::class)) {
            // Each screen is built on its own, without MAIN; its title comes from its manifest
            // label, which must equal the class's simple name.
            val activity = Robolectric.buildActivity(screen.java).setup().get()
            assertEquals(screen.simpleName, activity.title.toString())
        }
    }
}
