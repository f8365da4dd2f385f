/*
 * Shows a warning that the contact's key has changed, with advice to verify the new Safety Number
 * another way before confirming. Below it is a button that calls the view model's
 * refreshSafetyNumber. The caller supplies the button's label content, and the content is drawn by
 * calling the object like a composable function.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SafetyNumberChangedContent(
    private val vm: AppViewModel,
    private val buttonContent: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
            SolsanoText(
                text = "⚠️ Ключ собеседника изменился",
                fontWeight = FontWeight.Bold,
            )
            SolsanoText(
                text = "Сверьте новый Safety Number с собеседником другим способом. Подтверждайте только после проверки.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Keying remember on vm keeps the same function reference across recompositions, so
            // the Button gets a stable onClick; only a different vm produces a new one.
            val onClick = remember(vm) { vm::refreshSafetyNumber }
            Button(
                onClick = onClick,
                content = buttonContent,
            )
        }
    }
}
