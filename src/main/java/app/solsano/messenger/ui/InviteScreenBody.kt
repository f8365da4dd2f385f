/*
 * Renders the admin invite screen as one lazy list: a header and tab selector always come first,
 * then content chosen by tab.value, then an error row if state.error is set. Tab 0 lists members
 * with status dots, tab 1 shows the server policy, and any other value shows invite creation plus
 * the token once one exists. The constructor's MutableState holders are shared with the child
 * items, which read and write them. Reading tab.value here means a tab switch recomposes the list.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.solsano.messenger.data.AdminMemberInfo

import java.time.Instant

/** Тело экрана инвайтов/участников (LazyColumn). Потоки состояния — конструктор. */
internal class InviteScreenBody(
    private val vm: AppViewModel,
    private val state: UiState,
    private val tab: MutableState<Int>,
    private val statusMember: MutableState<AdminMemberInfo?>,
    private val editMember: MutableState<AdminMemberInfo?>,
    private val hoursText: MutableState<String>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { inviteHeaderItem(vm, state) }
            item { inviteTabItem(tab) }
            if (tab.value == 0) {
                val adminDashboard = state.adminDashboard
                val members = adminDashboard?.members.orEmpty()
                item { inviteMembersSeparator() }
                // Each key uses user_id when it is non-blank, or else the trimmed, lowercased
                // username, plus the index so duplicates stay distinct. For example, a blank
                // user_id with username " Bob " at index 3 gives "admin-member:bob:3".
                itemsIndexed(
                    members,
                    key = { index, m ->
                        "admin-member:${m.user_id?.takeIf { it.isNotBlank() } ?: m.username.trim().lowercase()}:$index"
                    },
                ) { _, info ->
                    // Янтарная точка - участник не был в сети дольше лимита offline_access_hours,
                    // иначе зеленая.
                    val offMax = state.adminDashboard?.server?.offline_access_hours ?: 24
                    val lastSeen = info.last_seen_at
                    // Amber needs three things: a positive limit, a last_seen_at value, and a
                    // string that parses as an ISO-8601 instant. A parse failure falls back to
                    // false, which gives green. With the default 24 the cutoff is now minus 86400
                    // s, so a member last seen 25 hours ago is amber. A limit of 0 or less never
                    // shows amber.
                    val over = offMax > 0 && lastSeen != null && runCatching {
                        Instant.parse(lastSeen).isBefore(
                            Instant.now().minusSeconds(offMax * 3600L)
                        )
                    }.getOrDefault(false)
                    val statusColor: Color = if (over) Color(0xFFF9A825) else Color(0xFF2E7D32)
                    Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp) {
                        inviteMemberCard(info, statusColor, statusMember, editMember)
                    }
                }
            } else if (tab.value == 1) {
                item { invitePolicyItem(state, vm, hoursText) }
            } else {
                item { inviteCreateItem(vm) }
                // The token row is added only after state.inviteToken becomes non-null.
                state.inviteToken?.let { link ->
                    item { inviteTokenItem(link, state) }
                }
            }
            // The error row comes after whichever tab's content was shown.
            state.error?.let { err ->
                item { inviteErrorItem(err) }
            }
        }
    }
}
