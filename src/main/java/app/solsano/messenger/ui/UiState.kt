/*
 * Holds everything the messenger's screens show as one immutable value: session and identity, the
 * current screen, conversations and messages, encryption status, device and invite data, admin
 * data and an error text. Every field has a default, so UiState() is a logged-out, idle home
 * screen with empty lists and no tokens or error.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.AdminDashboardResponse
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.data.DeviceListItem
import app.solsano.messenger.data.SecurityNoticeDto

/**
 * As a data class it gets copy(), so a change builds a new state with only the given fields
 * replaced. Reading a missing key from unreadCounts gives null, not zero. ownerKeyNeedsSetup is a
 * nullable Boolean, so null is a third value apart from false.
 */
data class UiState(
    val loading: Boolean = false,
    val loggedIn: Boolean = false,
    val address: String = "",
    val role: String = "",
    val ownServerId: String? = null,
    val ownUserId: String? = null,
    val screen: Screen = Screen.HOME,
    val conversations: List<Conversation> = emptyList(),
    val unreadCounts: Map<String, Int> = emptyMap(),
    val activeConversation: Conversation? = null,
    val messages: List<ChatUiMessage> = emptyList(),
    val e2eeReady: Boolean = false,
    val safetyNumber: String? = null,
    val peerDeviceCount: Int = 0,
    val identityChanged: Boolean = false,
    val ownDevices: List<DeviceListItem> = emptyList(),
    val currentDeviceId: String? = null,
    val pendingExistingDevices: List<DeviceListItem> = emptyList(),
    val inviteToken: String? = null,
    val inviteExpiresAt: String? = null,
    val replacementToken: String? = null,
    val replacementExpiresAt: String? = null,
    val replacementUsername: String? = null,
    val error: String? = null,
    val adminMigrationComplete: Boolean = false,
    val ownerKeyNeedsSetup: Boolean? = null,
    val ownerKeyAction: String? = null,
    val adminDashboard: AdminDashboardResponse? = null,
    val pendingAdminActionTitle: String? = null,
    val pinNetworkRequired: Boolean = false,
    val sessionRestoreComplete: Boolean = false,
    // The message a high-security tap has opened; AppViewModel clears it again after 10 seconds.
    val revealedMessageId: Long? = null,
    // Bumped when high-security or pin choices change, so rows that ask the view model recompose.
    val highSecurityRevision: Int = 0,
    val securityNotices: List<SecurityNoticeDto> = emptyList(),
)
