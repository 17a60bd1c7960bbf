/*
 * Keeps the app's content behind a license check: the wrapped content is shown only while the
 * device holds a usable license, and a status card is shown otherwise. LicenseGate holds the
 * gate's states in Compose state. A startup effect restores a backed-up credential, reads locally
 * stored proofs and then publishes the device id, which starts verifyLicense against the server.
 * verifyLicense writes the server's decision into the same states and into the stored proof, while
 * two more effects time out a test lease and the short activation feedback. LicenseGateScreen only
 * renders those states and passes retry and buy taps back.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Wraps content in the gate. Each MutableState below is shared by the effects, verifyLicense and
 * the render branch, so a change in any of them recomposes the choice between content and the
 * status card.
 */
@Composable
fun LicenseGate(enabled: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Null until the startup effect has read local proofs. Until then the render shows only a
    // spinner, and verifyLicense returns at once.
    val nova = remember { mutableStateOf<String?>(null) }
    // Read once on first composition. Later changes come only from the credential restore or from
    // verifyLicense.
    val registered = remember { mutableStateOf(LicenseStore.registered(context)) }
    val status = remember { mutableStateOf<LicenseStatus?>(null) }
    val active = remember { mutableStateOf(false) }
    val lease = remember { mutableStateOf<LicenseLease?>(null) }
    val trialReason = remember { mutableStateOf<String?>(null) }
    // Starts true so the card would show a spinner until the startup effect finishes.
    // verifyLicense sets it again around each server call.
    val loading = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf(false) }
    val restoreRequired = remember { mutableStateOf(false) }
    // Bumped by the retry button. Because it is a key of the verify effect, each increment
    // restarts the server check.
    val retryToken = remember { mutableIntStateOf(0) }
    // True during the brief activation feedback. While it is set, the content stays hidden even if
    // the gate is open.
    val activated = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // An unregistered install first tries to restore its credential from backup.
        if (!registered.value) {
            // Cancellation is rethrown so that leaving the composition stops the effect. Any other
            // failure counts as no backup.
            val credential = try {
                LicenseRecovery.restore(context)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // The && chain stops at the first step that fails, and the install then stays
            // unregistered so that verifyLicense registers it anew. For example, if restoreSecret
            // returns false, neither restoreId nor markRegistered is called.
            if (credential != null &&
                LicenseStore.restoreSecret(context, credential.secret) &&
                NovaDeviceIdentity.restoreId(context, credential.deviceId) &&
                LicenseStore.markRegistered(context)
            ) {
                registered.value = true
            }
        }

        val deviceId = NovaDeviceIdentity.novaId(context)
        when {
            // Local proofs are checked in this order: a purchase proof wins over an active proof,
            // and a test lease is tried only when neither holds. With none of them, active stays
            // false and the card is shown.
            LicenseStore.hasPurchasedProof(context, deviceId) -> {
                status.value = LicenseStatus.PURCHASED
                active.value = true
            }

            LicenseStore.hasValidActiveProof(context, deviceId) -> {
                status.value = LicenseStatus.ACTIVE
                active.value = true
            }

            else -> {
                lease.value = LicenseStore.testLease(context, deviceId)
                if (lease.value != null) {
                    status.value = LicenseStatus.TEST
                    active.value = true
                }
            }
        }

        // The id is published last, after status and active. Setting it re-keys the verify effect,
        // which then sees the proof-based state, so activation feedback appears only if the server
        // opens a gate that the proofs left closed.
        nova.value = deviceId
        loading.value = false
    }

    // Hide the activation feedback after a short pause.
    LaunchedEffect(activated.value) {
        if (activated.value) {
            delay(1500L)
            activated.value = false
        }
    }

    // Close the gate once the test lease runs out, measured against device uptime.
    LaunchedEffect(lease.value, enabled) {
        // With no lease there is nothing to time out. This effect restarts whenever the lease or
        // enabled changes.
        val expiringLease = lease.value ?: return@LaunchedEffect
        val delayMillis = expiringLease.remainingMillis(
            SystemClock.elapsedRealtime(),
            LicenseStore.bootCount(context),
        )
        // A lease that has already run out skips the wait and closes the gate at once.
        if (delayMillis > 0L) delay(delayMillis)
        // The check after the wait guards against a newer decision. If verifyLicense replaced the
        // lease or moved the status off TEST in the meantime, the gate is left as it is.
        if (lease.value == expiringLease && status.value == LicenseStatus.TEST) {
            active.value = false
            errorState.value = true
            lease.value = null
            LicenseStore.clearTestProof(context)
        }
    }

    // Check the license with the server whenever the gate, the retry counter or the device id changes.
    LaunchedEffect(enabled, retryToken.intValue, nova.value) {
        verifyLicense(
            context, enabled, nova, status, active, loading,
            lease, registered, trialReason, errorState, restoreRequired, activated,
        )
    }

    val deviceId = nova.value
    if (deviceId == null) {
        // There is no id yet, because the startup effect is still reading local state.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    val activeLease = lease.value
    // Content needs an open gate, no running feedback and, for TEST only, lease time left at this
    // moment. An ACTIVE status with a null lease therefore shows content. Recomputing the lease
    // time here hides the content on any recomposition after expiry, even before the lease effect
    // fires.
    if (
        active.value &&
        (status.value != LicenseStatus.TEST || activeLease != null &&
            activeLease.remainingMillis(
                SystemClock.elapsedRealtime(),
                LicenseStore.bootCount(context),
            ) > 0L) &&
        !activated.value
    ) {
        content()
    } else LicenseGateScreen(
        deviceId = deviceId,
        registered = registered.value,
        status = status.value,
        reason = trialReason.value,
        busy = loading.value,
        error = errorState.value,
        restoreNeeded = restoreRequired.value,
        configured = LicenseApi.configured,
        showActivated = activated.value,
        onRetry = {
            if (!loading.value) {
                // Taps are ignored while a check runs. Otherwise the error is cleared and the
                // counter bump restarts the verify effect.
                errorState.value = false
                retryToken.intValue += 1
            }
        },
        onBuy = {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://license-shop.example/"))
                )
            } catch (_: Throwable) {
                // No app can open the link: tell the user where to buy instead.
                Toast.makeText(
                    context,
                    "Откройте license-shop.example в браузере для покупки лицензии.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        },
    )
}

/**
 * Renders the gate's state as a card and keeps no state of its own. Title and message are picked
 * by fixed priority, so the first matching case wins. The buy button appears only for a pending
 * status, and the retry button is enabled only when the card is idle and a server is configured.
 */
@Composable
private fun LicenseGateScreen(
    deviceId: String,
    registered: Boolean,
    status: LicenseStatus?,
    reason: String?,
    busy: Boolean,
    error: Boolean,
    restoreNeeded: Boolean,
    configured: Boolean,
    showActivated: Boolean,
    onRetry: () -> Unit,
    onBuy: () -> Unit,
) {
    val blocked = status == LicenseStatus.BLOCKED
    // A PENDING status with the reason trial_expired marks a test period that has run out. Any
    // other reason leaves it a plain pending case.
    val testEnded = status == LicenseStatus.PENDING &&
        reason == "trial_expired"
    val activatedFeedback = showActivated
    // The order of these cases sets their priority. For example, PENDING with reason trial_expired
    // and error true gets the trial-ended title, because testEnded is tested before error.
    val title = when {
        activatedFeedback -> "Устройство активировано"
        blocked -> "Доступ заблокирован"
        restoreNeeded -> "Требуется восстановление доступа"
        testEnded -> "Пробный период завершён"
        error -> "Не удалось проверить лицензию"
        registered && status != null && status != LicenseStatus.TEST ->
            "Активация устройства"

        else -> "Подключаем NOVA HOME…"
    }
    // Messages follow their own order, which differs from the title's: problems of an unregistered
    // device come before testEnded. So an unregistered device with error true and a run-out trial
    // gets the connection message under the trial-ended title.
    val message = when {
        activatedFeedback -> "Открываем NOVA HOME."
        blocked -> "Доступ к этому устройству заблокирован. Свяжитесь с продавцом или администратором."
        restoreNeeded ->
            "Это устройство уже зарегистрировано, но прежний секрет не восстановился. Обратитесь к администратору для безопасного восстановления доступа."
        !registered && error ->
            "Не удалось связаться с сервером. Проверьте подключение к интернету и попробуйте ещё раз."
        !registered && !configured ->
            "Сервер активации пока не настроен. Свяжитесь с продавцом или администратором."
        testEnded ->
            "Для дальнейшего использования NOVA HOME необходимо активировать приложение. Передайте ID устройства продавцу вместе с подтверждением оплаты."
        error ->
            "Сервер временно недоступен. Попробуйте проверить статус позже."
        registered && status != null && status != LicenseStatus.TEST ->
            "Ожидает подтверждения. Передайте ID устройства продавцу или администратору вместе с подтверждением оплаты."
        else -> "Проверяем доступ к приложению. Для подключения нужен интернет."
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF34302B), Color(0xFF100F0D)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .widthIn(max = 700.dp)
                .border(1.dp, gold.copy(alpha = .65f), RoundedCornerShape(28.dp))
                .background(Color(0xE51B1917), RoundedCornerShape(28.dp))
                .padding(34.dp),
            verticalArrangement = Arrangement.spacedBy(17.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "NOVA HOME",
                color = gold,
                fontSize = 14.sp,
                letterSpacing = 4.sp,
            )
            Text(
                title,
                color = white,
                fontSize = 30.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            if (busy) CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = gold,
            )
            Text(
                message,
                color = white.copy(alpha = .78f),
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
            Text(
                "ID устройства: $deviceId",
                color = gold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            // The status line needs a pending status with no error and no feedback. The buy button
            // below ignores the error flag.
            if (status == LicenseStatus.PENDING && !error &&
                !activatedFeedback
            ) {
                Text(
                    "Статус: ожидает подтверждения",
                    color = white.copy(alpha = .7f),
                    fontSize = 15.sp,
                )
            }
            if (status == LicenseStatus.PENDING && !activatedFeedback) {
                Button(
                    onClick = onBuy,
                    modifier = Modifier
                        .height(54.dp)
                        .widthIn(min = 260.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gold,
                        contentColor = ink,
                    ),
                ) {
                    Text(
                        "Купить лицензию",
                        fontSize = 16.sp,
                    )
                }
            }
            // During the activation feedback no button is shown, so only the title, message and id
            // remain until the content replaces the card.
            if (!activatedFeedback) {
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .height(54.dp)
                        .widthIn(min = 260.dp),
                    // Retrying makes sense only when idle and a license server is configured.
                    enabled = !busy && configured,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gold,
                        contentColor = ink,
                    ),
                ) {
                    Text(
                        if (status == LicenseStatus.PENDING) {
                            "Проверить активацию"
                        } else {
                            "Повторить проверку"
                        },
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Checks the license of the device id in [nova] with the server and applies the decision to the
 * gate's states and the stored proof. Runs only while [enabled] and a license server is configured.
 */
internal suspend fun verifyLicense(
    context: Context,
    enabled: Boolean,
    nova: MutableState<String?>,
    status: MutableState<LicenseStatus?>,
    active: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    lease: MutableState<LicenseLease?>,
    registered: MutableState<Boolean>,
    trialReason: MutableState<String?>,
    errorState: MutableState<Boolean>,
    restoreRequired: MutableState<Boolean>,
    activated: MutableState<Boolean>,
) {
    // Without an id there is nothing to check. The verify effect first runs before the startup
    // effect has set one.
    val deviceId = nova.value ?: return
    // Returning here leaves loading untouched, so it keeps the value the startup effect gave it.
    if (!enabled || !LicenseApi.configured) return
    loading.value = true
    try {
        // An unregistered device registers and gets its first decision from that same call.
        // registered takes markRegistered's result, and the backup runs only after register has
        // returned without throwing.
        val decision = if (!registered.value) {
            LicenseApi.register(context, deviceId).also {
                registered.value = LicenseStore.markRegistered(context)
                backUpCredential(context, deviceId)
            }
        } else {
            // An id that is not the device's stable id (a random or restored one) is moved to the
            // stable id; the new id then starts this check again.
            val stableId = NovaDeviceIdentity.stableId(context)
            // Only a migration that the server accepts and restoreId also accepts switches the id.
            // If either step fails, the current id is checked as it is.
            if (stableId != null && stableId != deviceId &&
                LicenseApi.migrateId(context, deviceId, stableId) &&
                NovaDeviceIdentity.restoreId(context, stableId)
            ) {
                backUpCredential(context, stableId)
                nova.value = stableId
                // Returning skips storing a decision for the old id, and the finally block still
                // clears loading. The changed nova re-keys the verify effect, which checks the
                // stable id on its next run.
                return
            }
            LicenseApi.status(context, deviceId)
        }
        LicenseStore.storeDecision(context, deviceId, decision)
        // The feedback is shown only when this decision opens a closed gate.
        if (decision.allowed && !active.value) activated.value = true
        // Each field of the decision replaces its state. A refused decision therefore closes a
        // gate that a local proof had opened, and a null lease ends a test countdown.
        status.value = decision.status
        active.value = decision.allowed
        lease.value = decision.lease
        trialReason.value = decision.reason
        errorState.value = false
        restoreRequired.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (_: LicenseCredentialsRejected) {
        // The server knows this device id under another secret: the registered secret was lost.
        restoreRequired.value = true
    } catch (_: Exception) {
        // Any other failure only raises the error flag. Active, status and lease keep their
        // values, so a gate opened by a local proof stays open while the server is unreachable.
        errorState.value = true
    } finally {
        // Loading is cleared on every path, including the early return after a migration and
        // cancellation.
        loading.value = false
    }
}

/**
 * Backs up the device id together with the device secret through LicenseRecovery, the same source
 * the startup effect restores from. A failed backup never fails the caller, but cancellation still
 * propagates.
 */
private suspend fun backUpCredential(context: Context, deviceId: String) {
    try {
        LicenseRecovery.store(context, deviceId, LicenseStore.deviceSecret(context))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Without Play services there is no backup; the license check goes on.
    }
}
