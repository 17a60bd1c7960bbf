/*
 * Resolves the device's city through locateCity, passes it to onSelect and reports the outcome in
 * message. busy is reset to false on every exit, including a rethrown cancellation.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.TimeoutCancellationException
import java.util.concurrent.CancellationException

internal suspend fun locationPermissionAction(
    onSelect: (City) -> Unit,
    context: Context,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onSelect(locateCity(context))
        message.value = "Местоположение сохранено."
    } catch (error: TimeoutCancellationException) {
        message.value = "Не удалось определить местоположение. Выберите город вручную."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = "Включите местоположение Android или выберите город вручную."
    } finally {
        busy.value = false
    }
}
