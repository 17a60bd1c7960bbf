/*
 * Shows a card that checks for an app update when it first appears and displays the result. When a
 * release is found, it shows the release notes and a button that downloads and verifies the APK.
 * It then either opens the system installer or first sends the user to the settings screen that
 * allows installs from this app. Five remembered MutableState holders carry everything the card
 * shows: the checking and installing flags swap the check button for a spinner and disable both
 * buttons. The message line always shows the latest status text.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun NovaUpdaterPanel() {
    val context = LocalContext.current
    // This scope is tied to the composition, so a running check or download is cancelled when the
    // panel leaves the screen.
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val installing = remember { mutableStateOf(false) }
    val release = remember { mutableStateOf<NovaUpdateRelease?>(null) }
    // Keeps the verified file after the download coroutine ends, so the settings-result callback
    // can still install it once the user comes back.
    val stagedApk = remember { mutableStateOf<File?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    // With the constant key Unit, the check runs once each time the panel enters the composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { checkForUpdates(checking, release, message) }

    // This runs whenever the settings screen returns, whatever its result code. It decides by
    // asking canInstallFromApp again and does nothing when no APK was staged.
    val installPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val apk = stagedApk.value
        if (apk != null && NovaUpdater.canInstallFromApp(context)) {
            beginInstall(context, message, apk)
        } else if (apk != null) {
            message.value = "Разрешение не выдано. APK сохранён в кэше; можно повторить установку позже."
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color.White.copy(alpha = .075f), Color.White.copy(alpha = .025f))), RoundedCornerShape(18.dp))
            .border(1.dp, gold.copy(alpha = .25f), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Обновление приложения", color = white, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text("Проверить новую версию NOVA HOME", color = white.copy(alpha = .58f), fontSize = 12.sp)
            }
            if (checking.value || installing.value) {
                CircularProgressIndicator(Modifier.width(22.dp).height(22.dp), color = gold, strokeWidth = 2.dp)
            } else {
                TextButton(
                    onClick = { scope.launch { checkForUpdates(checking, release, message) } },
                    enabled = !checking.value && !installing.value
                ) { Text("Проверить", color = gold) }
            }
        }
        release.value?.let { item ->
            Text(
                text = item.releaseNotes.ifBlank { "Обновление NOVA HOME" },
                color = white.copy(alpha = .78f),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            Button(
                onClick = {
                    installing.value = true
                    message.value = "Загрузка и проверка APK…"
                    scope.launch {
                        try {
                            val apk = NovaUpdater.downloadAndVerify(context, item)
                            // The file is staged before the permission check, because the
                            // install-permission branch needs it later in the launcher callback.
                            stagedApk.value = apk
                            if (NovaUpdater.canInstallFromApp(context)) {
                                beginInstall(context, message, apk)
                            } else {
                                message.value = "Разрешите NOVA HOME устанавливать обновления. Это нужно сделать один раз."
                                val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                                installPermission.launch(settings)
                            }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so the coroutine really stops, instead of
                            // its message being shown as an error.
                            throw error
                        } catch (error: Exception) {
                            message.value = error.message ?: "Не удалось подготовить обновление."
                        } finally {
                            installing.value = false
                        }
                    }
                },
                enabled = !installing.value && !checking.value
            ) { Text("Загрузить и установить") }
        }
        message.value?.let {
            // Warning colour is picked by matching phrases in the text. Any message containing one
            // of these fragments, including error messages taken from exceptions, is shown in the
            // warning colour.
            val isWarning = it.contains("не удалось", ignoreCase = true) || it.contains("не совпал", ignoreCase = true) || it.contains("отменена", ignoreCase = true)
            Text(it, color = if (isWarning) Color(0xFFF0A39A) else gold, fontSize = 12.sp, lineHeight = 17.sp)
        }
        // Hint for builds without an update source
        if ("https://updates.example/nova-home".isBlank()) {
            Spacer(Modifier.height(1.dp))
            Text("Адрес обновлений не задан для этой сборки.", color = white.copy(alpha = .4f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

private suspend fun checkForUpdates(checking: MutableState<Boolean>, release: MutableState<NovaUpdateRelease?>, message: MutableState<String?>) {
    checking.value = true
    // Clearing the release hides the notes and the install button until this check finishes.
    release.value = null
    message.value = null
    try {
        when (val result = NovaUpdater.check()) {
            is NovaUpdateCheck.Available -> {
                release.value = result.release
                // The status line combines the version name with the size formatted by
                // formatBytes, for example 5_242_880 bytes becomes "5.0 МБ".
                message.value = "Доступна ${result.release.versionName} · ${formatBytes(result.release.sizeBytes)}"
            }
            NovaUpdateCheck.UpToDate -> message.value = "Установлена последняя версия."
            NovaUpdateCheck.NoReleases -> message.value = "В папке пока нет опубликованных сборок."
            NovaUpdateCheck.NotConfigured -> message.value = "Источник обновлений не настроен."
        }
    } catch (error: CancellationException) {
        // Rethrown for the same reason as in the install coroutine. The finally block still resets
        // the checking flag.
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "Не удалось проверить обновления. Проверьте подключение к интернету."
    } finally {
        checking.value = false
    }
}

/**
 * Errors thrown while starting the installer are caught here. The success text only means the
 * installer was opened, not that the update was applied.
 */
private fun beginInstall(context: Context, message: MutableState<String?>, apk: File) {
    try {
        NovaUpdater.install(context, apk)
        message.value = "Открылся системный установщик Android. Подтвердите обновление там."
    } catch (error: Exception) {
        message.value = error.message ?: "Не удалось открыть установщик Android."
    }
}

/**
 * Sizes of 1_048_576 bytes or more are shown in megabytes with one decimal, using the default
 * locale's separator. Smaller sizes use whole kilobytes by integer division, so 1_048_575 gives
 * "1023 КБ" and 500 gives "0 КБ".
 */
private fun formatBytes(bytes: Long): String = if (bytes >= 1_048_576) {
    "%.1f МБ".format(bytes / 1_048_576.0)
} else {
    "${bytes / 1024} КБ"
}
