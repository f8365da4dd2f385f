/*
 * Wraps the list of security notices returned by securityNotices.
 */
package app.solsano.messenger.data

data class SecurityNoticeListResponse(
    val notices: List<SecurityNoticeDto>,
)
