/*
 * Sets a role-toggle button's label from the member's current role.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import app.solsano.messenger.data.AdminMemberInfo

internal class InviteRoleButtonLabel(private val member: AdminMemberInfo) {
@Composable
    operator fun invoke(scope: RowScope) {
    // Only the exact string "admin" gives the demote label; any other role value gives the promote
    // label.
    SolsanoText(
            if (member.role == "admin") {
                "Снять права администратора"
            } else {
                "Сделать администратором"
            },
        )
}
}
