/*
 * Stores the PanelPage entry at each emitted index into the shared page state; an index out of
 * range throws.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PagePickCollector(
    private val page: MutableState<PanelPage>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        page.value = PanelPage.entries[value]
    }
}
