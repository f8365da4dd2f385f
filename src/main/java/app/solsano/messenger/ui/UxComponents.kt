/*
 * Draws a circular avatar and an uppercase section header in Compose. The avatar shows the address
 * part after '@' as its label. Its background comes from a fixed five-colour palette, picked by
 * hashing the whole address, so one address always gets the same colour. The section label passes
 * its title through UiLanguagePrefs.translate before uppercasing it.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun SolsanoAvatar(
    contact: String?,
    modifier: Modifier = Modifier.size(48.dp),
) {
    val name = displayUserName(contact)
    val palette = listOf(
        Color(0xFF236EB5),
        Color(0xFF147E89),
        Color(0xFF476B89),
        Color(0xFF286B9A),
        Color(0xFF416183),
    )
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index
    // from 0 to 4. For example, -7 masks to 2147483641, and 2147483641 % 5 = 1.
    val color = palette[(contact.orEmpty().hashCode() and Int.MAX_VALUE) % palette.size]
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // take(2) shows at most two characters, and a one-character name shows just one.
        Text(
            text = name.take(2).uppercase(Locale.getDefault()),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
fun SolsanoSectionLabel(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = UiLanguagePrefs.translate(title).uppercase(Locale.getDefault()),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
