/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. It holds
 * only what MAIN calls. No consent form is needed here: an update that answers stores, for the
 * app, that ads may be requested.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation(context: Context) {
    private val stored = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    /** The update answers a second later on the main thread, as from a network. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        // params and onFailure are ignored, so no FormError ever arrives, whereas the SDK calls
        // onFailure when the update fails.
        Handler(Looper.getMainLooper()).postDelayed({
            stored.edit().putBoolean("canRequestAds", true).apply()
            onSuccess.onConsentInfoUpdateSuccess()
        }, 1000)
    }

    fun canRequestAds() = stored.getBoolean("canRequestAds", false)

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        listener: OnConsentFormDismissedListener
    ) = listener.onConsentFormDismissed(null)

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}
