/*
 * Renders one member row of an admin list: the lowercased username, a role label, a colored status
 * dot and an edit button. The row never changes member data itself. Taps only write this row's
 * member into the two caller-owned MutableState holders, statusMember and editMember, and the
 * caller decides what happens next.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.solsano.messenger.data.AdminMemberInfo

// region InviteMemberRow
// Parameters: info: AdminMemberInfo
//             dotColor: Color
//             statusMember: MutableState<AdminMemberInfo?>
//             editMember: MutableState<AdminMemberInfo?>
@Composable
fun InviteMemberRow(
    info: AdminMemberInfo,
    dotColor: Color,
    statusMember: MutableState<AdminMemberInfo?>,
    editMember: MutableState<AdminMemberInfo?>
) {

    // The weights 1.25 and 1 divide the width left after the fixed 76.dp box and the icon button,
    // so the username gets 1.25/2.25, about 56%, of that remainder.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // "Alice" is shown as "@alice"; maxLines = 1 stops a long name from growing the row.
        SolsanoText(
            "@${info.username.lowercase()}",
            modifier = Modifier.weight(1.25f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        // Any role value not matched here, including unexpected casing, falls back to the plain
        // member label.
        SolsanoText(
            when (info.role) {
                "owner" -> "Владелец"
                "admin" -> "Администратор"
                "removed" -> "Удалён"
                else -> "Участник"
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall
        )
        // The fixed-width box centers the dot, so dots line up across rows whatever the text
        // lengths.
        Box(
            modifier = Modifier.width(76.dp),
            contentAlignment = Alignment.Center
        ) {
            // A tap sets statusMember to this member; the long-press handler is empty, and the
            // Surface draws only a dotColor circle.
            Surface(
                modifier = Modifier.size(20.dp)
                    .combinedClickable(
                        onClick = {
                            statusMember.value = info
                        },
                        onLongClick = { },
                    ),
                shape = CircleShape,
                color = dotColor,
            ) {
            }
        }
        // Disabled when role is "removed", so editMember is only set for rows that are not
        // removed.
        IconButton(
            onClick = { editMember.value = info },
            enabled = info.role != "removed",
        ) {
            ControlIcons.EditSettings(modifier = Modifier.size(20.dp))
        }
    }
}
// endregion
