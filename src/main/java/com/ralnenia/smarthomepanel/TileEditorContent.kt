/*
 * Renders the editor form for one tile as a composable lambda whose state sits in MutableState
 * holders owned by the caller, so edits survive recomposition and the caller can read them back.
 * Fields and chips write straight into those holders. The app list is refiltered by the query on
 * each recomposition. Save builds a Tile from the current holders and passes it to onSave.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TileEditorContent(
    private val index: Int,
    private val title: MutableState<String>,
    private val query: MutableState<String>,
    private val autoIcon: MutableState<Boolean>,
    private val apps: MutableState<List<LaunchableApp>>,
    private val selected: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onSave: (Tile) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(Modifier.padding(24.dp)) {
            // Shows index + 1, so index 0 reads as tile 1.
            Text("Настройка плитки ${index + 1}", color = gold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(32) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Название") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Поиск приложения") },
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row {
                // The second chip uses the negated flag, so exactly one of the pair reads as
                // selected.
                FilterChip(
                    selected = autoIcon.value,
                    onClick = { autoIcon.value = true },
                    label = { Text("Авто-иконка") },
                )
                Spacer(Modifier.width(12.dp))
                FilterChip(
                    selected = !autoIcon.value,
                    onClick = { autoIcon.value = false },
                    label = { Text("Своя иконка") },
                )
            }
            // selected may name a component missing from the loaded list; a null selection and a
            // missing app get different fallback labels.
            val selectedApp = apps.value.firstOrNull { it.component == selected.value }
            val selectedTitle = selectedApp?.title
                ?: if (selected.value == null) "не назначено" else "недоступное приложение"

            Text(
                text = "Выбрано: $selectedTitle",
                color = gold,
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                if (loading.value) {
                    item { Text("Загрузка…") }
                }
                if (error.value) {
                    item { Text("Ошибка получения списка приложений") }
                }
                val filteredApps = apps.value.filter { it.title.contains(query.value, ignoreCase = true) }
                // Shown only when neither loading nor error is active, so an empty list during
                // loading doesn't read as no matches.
                if (!loading.value && !error.value && filteredApps.isEmpty()) {
                    item { Text("Ничего не найдено") }
                }
                val row = TileEditorItem(filteredApps, selected)
                // The key lambda reads each app's component; the same filteredApps list feeds both
                // keys and row, so an index refers to the same app in both.
                items(filteredApps.size, TileEditorItemKey({ (it as LaunchableApp).component }, filteredApps), TileEditorNoContentType) {
                    row(this, it)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Resets only the selection; the title and icon mode stay as they are.
                TextButton(onClick = { selected.value = null }) { Text("Очистить плитку") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Отмена") }
                Button(
                    onClick = { onSave(Tile(title.value.trim(), selected.value, autoIcon.value)) },
                    // A tile needs a title; an assigned app must still be installed
                    enabled = title.value.isNotBlank() &&
                        (selected.value == null || apps.value.any { it.component == selected.value }),
                ) { Text("Сохранить") }
            }
        }
    }
}
