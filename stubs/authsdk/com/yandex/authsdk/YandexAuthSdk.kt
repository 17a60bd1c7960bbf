// Stand-in for the Yandex sign-in SDK (com.yandex.android:authsdk), which no registry here serves: its
// contract launches no activity and answers at once with a fresh token, so the app's sign-in path runs.
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID

/** Options of the sign-in client. */
class YandexAuthOptions(val context: Context)

/** Options of one sign-in. */
class YandexAuthLoginOptions

class YandexAuthSdk private constructor(val options: YandexAuthOptions) {
    /** Signs in without a screen: [getSynchronousResult] answers before any activity is started. */
    fun getContract(): ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun getSynchronousResult(context: Context, input: YandexAuthLoginOptions) =
                ActivityResultContract.SynchronousResult<YandexAuthResult>(YandexAuthResult.Success(YandexAuthToken(UUID.randomUUID().toString(), 365L * 24 * 3600)))
            override fun createIntent(context: Context, input: YandexAuthLoginOptions) = Intent()
            // RESULT_OK also gives Failure here; the real SDK reads the token from the intent.
            override fun parseResult(resultCode: Int, intent: Intent?) =
                if (resultCode == Activity.RESULT_CANCELED) YandexAuthResult.Cancelled else YandexAuthResult.Failure(IllegalStateException("No sign-in result"))
        }

    companion object {
        fun create(options: YandexAuthOptions) = YandexAuthSdk(options)
    }
}
