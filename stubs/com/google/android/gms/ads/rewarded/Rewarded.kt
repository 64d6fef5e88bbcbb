/*
 * Stand-in for the rewarded ads of the Google Mobile Ads SDK, which no registry here serves; an
 * ad service is not rebuilt. It holds only what MAIN calls, so that MAIN's code runs.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** The ad plays at once: it is shown, makes its impression, rewards and is dismissed. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        listener.onUserEarnedReward(RewardItem())
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** An ad arrives a second later on the main thread, as from a network. */
        @JvmStatic
        fun load(
            context: Context,
            adUnitId: String,
            adRequest: AdRequest,
            callback: RewardedAdLoadCallback
        ) {
            // adUnitId and adRequest are ignored and onAdFailedToLoad is never called, whereas the
            // SDK loads the given unit and can report a LoadAdError.
            Handler(Looper.getMainLooper())
                .postDelayed({ callback.onAdLoaded(RewardedAd()) }, 1000)
        }
    }
}
