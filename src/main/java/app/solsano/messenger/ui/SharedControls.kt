/*
 * The small building blocks every screen shares: SolsanoText draws Russian UI text through
 * UiLanguagePrefs.translate, so a language switch redraws it; SettingsCard is the tappable row of
 * the settings lists (icon, title, subtitle); ControlIcons holds the few control icons the lists
 * use, drawn from the Material icon set.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Text as Material's Text draws it, after UiLanguagePrefs has put it into the chosen language. */
@Composable
fun SolsanoText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = UiLanguagePrefs.translate(text),
        modifier = modifier,
        color = color,
        fontWeight = fontWeight,
        style = style,
        maxLines = maxLines,
    )
}

/** One tappable settings row: the icon, then the title over a muted subtitle. */
@Composable
fun SettingsCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                SolsanoText(title, fontWeight = FontWeight.SemiBold)
                SolsanoText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

object ControlIcons {
    /** The pencil of a member row that opens the member's permissions. */
    @Composable
    fun EditSettings(modifier: Modifier = Modifier) {
        Icon(Icons.Filled.Edit, contentDescription = UiLanguagePrefs.translate("Редактировать"), modifier = modifier)
    }
}
