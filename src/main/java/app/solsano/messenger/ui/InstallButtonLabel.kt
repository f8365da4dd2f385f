/*
 * Install button label, showing loading text while the installing state is true and the install
 * prompt otherwise.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.InstallButtonLabel(updateInstalling: MutableState<Boolean>) {
    SolsanoText(if (isUpdateInstalling(updateInstalling)) "Загрузка..." else "Установить")
}
