/*
 * Full-width text button that cancels the new-device login through a CancelLoginReference bound to
 * the view model.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Кнопка отмены входа нового устройства.
 */
@Composable
internal fun LazyItemScope.CancelLoginItem(
    vm: AppViewModel,
) {
    // remember keyed on vm keeps one reference for each view model instance, so recomposition does
    // not give the button a new handler object.
    TextButton(
        onClick = remember(vm) { CancelLoginReference(vm) },
        modifier = Modifier.fillMaxWidth(),
        content = { SolsanoText("Отмена") },
    )
}
