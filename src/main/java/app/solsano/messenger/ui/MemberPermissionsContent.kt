/*
 * Renders the permission panel for one member as a Compose column, showing each control only when
 * the member's role and the viewer's role in uiState allow it. All changes go through viewModel.
 * Actions that end editing also clear the shared editMember state, so the panel closes after a
 * role change, a device replacement or a delete request. The switches are controlled by member's
 * fields, so they change only when the caller passes an updated member.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.solsano.messenger.data.AdminMemberInfo

/**
 * Roles are compared as raw strings "owner", "admin" and "member". A role string outside these
 * gets no replace button. The viewer can change its role only if it is "owner".
 */
@Composable
internal fun MemberPermissionsContent(
    member: AdminMemberInfo,
    uiState: UiState,
    viewModel: AppViewModel,
    delegatedAdminReplacement: Boolean,
    editMember: MutableState<AdminMemberInfo?>,
    confirmDelete: MutableState<AdminMemberInfo?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SolsanoText("Полномочия", fontWeight = FontWeight.Bold)
        // Shown only when an owner views a non-owner. The button turns "admin" into a member and
        // any other role, including "member", into an admin.
        if (member.role != "owner" && uiState.role == "owner") {
            Button(
                onClick = {
                    if (member.role == "admin") {
                        viewModel.demoteAdmin(member.username)
                    } else {
                        viewModel.promoteAdmin(member.username)
                    }
                    editMember.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                SolsanoText(if (member.role == "admin") "Сделать Member" else "Сделать Admin")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SolsanoText("Писать на другие серверы", Modifier.weight(1f))
            // Each switch sends both flags and takes the other flag unchanged from member, so
            // saveMemberPolicy always gets a full pair. For example, turning outbound off while
            // inbound is on sends (false, true).
            Switch(
                checked = member.external_outbound,
                onCheckedChange = { viewModel.saveMemberPolicy(member, it, member.external_inbound) }
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SolsanoText("Получать извне", Modifier.weight(1f))
            Switch(
                checked = member.external_inbound,
                onCheckedChange = { viewModel.saveMemberPolicy(member, member.external_outbound, it) }
            )
        }
        // Only an owner viewing an admin can grant or revoke device-replacement delegation.
        if (member.role == "admin" && uiState.role == "owner") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SolsanoText("Может заменять телефоны администраторов", Modifier.weight(1f))
                Switch(
                    checked = member.can_replace_admin_devices,
                    onCheckedChange = { viewModel.setReplacementDelegate(member.username, it) }
                )
            }
            SolsanoText(
                "Это право заранее выдаёт Owner. Оно не позволяет восстанавливать старые E2EE-ключи.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Members can be replaced by owner or admin; admins only by the owner or a delegated admin.
        val canReplaceDevice = when (member.role) {
            "member" -> listOf("owner", "admin").contains(uiState.role)
            "admin" -> uiState.role == "owner" || (uiState.role == "admin" && delegatedAdminReplacement)
            else -> false
        }
        // Example: an admin viewer looking at another admin with delegatedAdminReplacement false
        // gets false, so there is no button. An "owner" target always falls to the else branch.
        if (canReplaceDevice) {
            Button(
                onClick = {
                    viewModel.createDeviceReplacement(member.username)
                    editMember.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                SolsanoText("Заменить телефон")
            }
        }
        // For an owner target, this note is shown in place of a replace button.
        if (member.role == "owner") {
            SolsanoText(
                "Телефон Owner не заменяется обычным QR. При потере используется контролируемый Recovery через Solsano Engine; создаётся новая криптографическая identity, старая никогда не восстанавливается.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Uses the same visibility rule as the role button. Nothing is deleted here: the member is
        // placed in confirmDelete for the caller to confirm, and the editor closes.
        if (member.role != "owner" && uiState.role == "owner") {
            Button(
                onClick = {
                    confirmDelete.value = member
                    editMember.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                SolsanoText("Удалить")
            }
        }
    }
}
