/*
 * Runs the app's start screen. onCreate wires six buttons, then asks the consent library for an
 * update; once ads may be requested, it sets up the ads SDK at most once per activity instance and
 * loads a banner and a first rewarded ad. The field mRewardedAd is the slot shared by loading and
 * showing: load callbacks fill or clear it, the four reward buttons read it when OK is pressed,
 * and the shared full-screen callback clears it after the ad closes or fails. Each OK and each
 * DEMO tap issues a new load when consent allows, so the slot can be refilled for the next tap.
 */
package com.free.C_300_710_F

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This is the start screen. It shows a banner, keeps one rewarded ad loaded, and gates four
 * content screens behind a dialog. It also runs the consent flow before the guarded ads
 * initialization, and requests no ad without consent.
 */
class MAIN : AppCompatActivity() {
        /**
         * Every click handler and both consent paths read this to decide whether an ad may be
         * requested; it is assigned later in onCreate, before any click can be delivered.
         */
        private lateinit var consentInformation: ConsentInformation
        /**
         * Holds the single loaded rewarded ad, or null when none is ready. Whichever load callback
         * arrives last decides its content, so two loads in flight leave the result of the one
         * that finished last.
         */
        var mRewardedAd: RewardedAd? = null
        /**
         * Guards initializeMobileAdsSdk, which both the consent callback and the end of onCreate
         * may call; only the first caller gets through.
         */
        private val isMobileAdsInitializeCalled = AtomicBoolean(false)
        /**
         * Every log line in this class uses this one tag.
         */
        val TAG = "Log.d"
        /**
         * The listeners are registered before consent is requested; they act only on later clicks,
         * by which time consentInformation has been assigned.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.main)
            // Built once and reused by every rewarded load in the button handlers;
            // initializeMobileAdsSdk builds its own request.
            val adRequest = AdRequest.Builder().build()
            // Each OK attaches this callback to the ad it shows, since an ad arrives only later.
            val fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Log.d(TAG, "Ad was clicked.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad dismissed fullscreen content.")
                        // Clearing the slot makes the next OK take the not-ready branch instead of
                        // calling show on an ad that has already run.
                        mRewardedAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e(TAG, "Ad failed to show fullscreen content.")
                        // A failed show also empties the slot, so this ad is not offered again;
                        // only a later load can refill it.
                        mRewardedAd = null
                    }

                    override fun onAdImpression() {
                        Log.d(TAG, "Ad recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.")
                    }
                }
            val textView = findViewById<TextView>(R.id.textView)
            val btnDM = findViewById<Button>(R.id.btnDM)
            val btnTE = findViewById<Button>(R.id.btnTE)
            val btnPE = findViewById<Button>(R.id.btnPE)
            val btnRE = findViewById<Button>(R.id.btnRE)
            val btnVE = findViewById<Button>(R.id.btnVE)
            val btnPAID = findViewById<Button>(R.id.btnPAID)
            btnDM.setOnClickListener {
                // DEMO opens directly, without a dialog or an ad. With consent, the tap also starts
                // a fresh rewarded ad load for the other buttons.
                startActivity(Intent(this@MAIN, DEMO::class.java))
                if (consentInformation.canRequestAds()) RewardedAd.load(
                    this@MAIN,
                    "ca-app-pub-0000000000000000/0000000000",
                    adRequest,
                    object : RewardedAdLoadCallback() {
                        // A failed load sets the slot to null, which drops any older ad it still
                        // held.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Log.d(TAG, "Ad was Failed")
                            mRewardedAd = null
                        }

                        override fun onAdLoaded(rewardedAd: RewardedAd) {
                            Log.d(TAG, "Ad was loaded.")
                            mRewardedAd = rewardedAd
                        }
                    })
            }

            btnTE.setOnClickListener {
                val intent = Intent(this@MAIN, TRAINING::class.java)
                // Cancel has an empty handler, so it only closes the dialog and neither opens
                // TRAINING nor touches the ad slot.
                AlertDialog.Builder(this@MAIN)
                    .setTitle("Reward Contents")
                    .setMessage("Available when you watch a Video ad")
                    .setPositiveButton(
                        "OK"
                    ) { dialog, which ->
                        startActivity(intent)
                        // The content screen has already been started above, whatever the slot
                        // holds; the ad, when present, is then shown from this activity.
                        Log.d(TAG, "Ad was showing.")
                        if (mRewardedAd != null) {
                            // The callback is attached before show so that dismissal or a show
                            // failure can clear mRewardedAd.
                            mRewardedAd!!.fullScreenContentCallback = fullScreenContentCallback
                            // The lambda is the reward listener; it only logs, and reaching
                            // TRAINING does not depend on it.
                            mRewardedAd?.show(
                                this@MAIN
                            ) {
                                Log.d(TAG, "User earned the reward.")
                            }
                        } else {
                            // With no ad ready the user still reaches TRAINING; only this log
                            // records the miss.
                            Log.d(TAG, "Rewarded ad wasn't ready yet.")
                        }
                        // With consent, this requests the next ad after every OK, whether or not
                        // one was shown, so a later tap can find one ready. When it arrives, it
                        // replaces whatever mRewardedAd holds.
                        if (consentInformation.canRequestAds()) RewardedAd.load(
                            this@MAIN,
                            "ca-app-pub-0000000000000000/0000000000",
                            adRequest,
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d(TAG, "Ad was Failed")
                                    mRewardedAd = null
                                }

                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    mRewardedAd = rewardedAd
                                }
                            })
                    }
                    .setNegativeButton(
                        "Cancel",
                        { dialog, which -> })
                    .create()
                    .show()
            }

            // Same dialog, show and reload sequence as the TRAINING button, with PRACTICE as the
            // target.
            btnPE.setOnClickListener {
                val intent = Intent(this@MAIN, PRACTICE::class.java)
                AlertDialog.Builder(this@MAIN)
                    .setTitle("Reward Contents")
                    .setMessage("Available when you watch a Video ad")
                    .setPositiveButton(
                        "OK"
                    ) { dialog, which ->
                        startActivity(intent)
                        Log.d(TAG, "Ad was showing.")
                        if (mRewardedAd != null) {
                            mRewardedAd!!.fullScreenContentCallback = fullScreenContentCallback
                            mRewardedAd?.show(
                                this@MAIN
                            ) {
                                Log.d(TAG, "User earned the reward.")
                            }
                        } else {
                            Log.d(TAG, "Rewarded ad wasn't ready yet.")
                        }
                        if (consentInformation.canRequestAds()) RewardedAd.load(
                            this@MAIN,
                            "ca-app-pub-0000000000000000/0000000000",
                            adRequest,
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d(TAG, "Ad was Failed")
                                    mRewardedAd = null
                                }

                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    mRewardedAd = rewardedAd
                                }
                            })
                    }
                    .setNegativeButton(
                        "Cancel",
                        { dialog, which -> })
                    .create()
                    .show()
            }

            // Same sequence again, with RANDOM as the target.
            btnRE.setOnClickListener {
                val intent = Intent(this@MAIN, RANDOM::class.java)
                AlertDialog.Builder(this@MAIN)
                    .setTitle("Reward Contents")
                    .setMessage("Available when you watch a Video ad")
                    .setPositiveButton(
                        "OK"
                    ) { dialog, which ->
                        startActivity(intent)
                        Log.d(TAG, "Ad was showing.")
                        if (mRewardedAd != null) {
                            mRewardedAd!!.fullScreenContentCallback = fullScreenContentCallback
                            mRewardedAd?.show(
                                this@MAIN
                            ) {
                                Log.d(TAG, "User earned the reward.")
                            }
                        } else {
                            Log.d(TAG, "Rewarded ad wasn't ready yet.")
                        }
                        if (consentInformation.canRequestAds()) RewardedAd.load(
                            this@MAIN,
                            "ca-app-pub-0000000000000000/0000000000",
                            adRequest,
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d(TAG, "Ad was Failed")
                                    mRewardedAd = null
                                }

                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    mRewardedAd = rewardedAd
                                }
                            })
                    }
                    .setNegativeButton(
                        "Cancel",
                        { dialog, which -> })
                    .create()
                    .show()
            }

            // Same sequence again, with VIRTUAL as the target.
            btnVE.setOnClickListener {
                val intent = Intent(this@MAIN, VIRTUAL::class.java)
                AlertDialog.Builder(this@MAIN)
                    .setTitle("Reward Contents")
                    .setMessage("Available when you watch a Video ad")
                    .setPositiveButton(
                        "OK"
                    ) { dialog, which ->
                        startActivity(intent)
                        Log.d(TAG, "Ad was showing.")
                        if (mRewardedAd != null) {
                            mRewardedAd!!.fullScreenContentCallback = fullScreenContentCallback
                            mRewardedAd?.show(
                                this@MAIN
                            ) {
                                Log.d(TAG, "User earned the reward.")
                            }
                        } else {
                            Log.d(TAG, "Rewarded ad wasn't ready yet.")
                        }
                        if (consentInformation.canRequestAds()) RewardedAd.load(
                            this@MAIN,
                            "ca-app-pub-0000000000000000/0000000000",
                            adRequest,
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d(TAG, "Ad was Failed")
                                    mRewardedAd = null
                                }

                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    mRewardedAd = rewardedAd
                                }
                            })
                    }
                    .setNegativeButton(
                        "Cancel",
                        { dialog, which -> })
                    .create()
                    .show()
            }

            // Opens the store listing for this package through an ACTION_VIEW intent; no ad or
            // consent check applies to this button.
            btnPAID.setOnClickListener {
                val uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.free.C_300_710_F")
                val gotoGooglePlay = Intent(Intent.ACTION_VIEW, uri)
                startActivity(gotoGooglePlay)
            }
            // Marks the user as not under the age of consent for this consent request.
            val params =
                ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build()
            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            // The update runs asynchronously. On success it lets the library show the consent form
            // only when one is required. On error it only logs, which leaves the check at the end
            // of onCreate as the only path to ads in this session.
            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this
                    ) { loadAndShowError ->
                        loadAndShowError?.let { loadAndShowError ->
                            Log.w(
                                TAG,
                                "${loadAndShowError.errorCode}: ${loadAndShowError.message}"
                            )
                        }
                        // Runs after the form is dismissed, after it is skipped as not required,
                        // or after a form error; the error is only logged, and canRequestAds alone
                        // decides whether ads start.
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk()
                        }
                    }
                },
                { requestConsentError ->
                    Log.w(
                        TAG,
                        "${requestConsentError.errorCode}: ${requestConsentError.message}"
                    )
                })
            // Covers consent stored from an earlier session, so ads can start without waiting for
            // the update. Example: for a returning user with stored consent, this call runs first
            // and sets the flag; when the consent callback later passes its own check, the second
            // call finds the flag already true and returns.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk()
            }
        }

        private fun initializeMobileAdsSdk() {
            // getAndSet atomically returns the old value and stores true, so of two callers only
            // the one that sees false proceeds.
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                return
            }
            // The SDK initialization is started on an IO-dispatcher coroutine rather than on the
            // main thread.
            CoroutineScope(Dispatchers.IO).launch {
                MobileAds.initialize(this@MAIN) {}
                // The banner and the first rewarded ad are requested only here, after consent.
                runOnUiThread {
                    // Views may only be used on the main thread, so the banner and the rewarded
                    // load are posted there from the coroutine.
                    val mAdView = findViewById<AdView>(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                    Log.d(TAG, "Banner Ad  was showing.")
                    // This first load reuses the banner's request object and fills the slot that
                    // the reward buttons read; until it or a later load succeeds, every OK finds
                    // no ad.
                    RewardedAd.load(
                        this@MAIN,
                        "ca-app-pub-0000000000000000/0000000000",
                        adRequest,
                        object : RewardedAdLoadCallback() {
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                Log.d(TAG, "Ad was Failed")
                                mRewardedAd = null
                            }

                            override fun onAdLoaded(rewardedAd: RewardedAd) {
                                Log.d(TAG, "Ad was loaded.")
                                mRewardedAd = rewardedAd
                            }
                        })
                }
            }
        }
    }
