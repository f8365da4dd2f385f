/*
 * Create button label: shows the in-progress text while state.loading is true, otherwise the
 * create text.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class LoginJoinCreateLabel(private val state: UiState) { @Composable operator fun RowScope.invoke() { SolsanoText(if (state.loading) "Создание…" else "Создать #server") } }
