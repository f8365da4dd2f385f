/*
 * One security notice from the backend; source address and timestamp may be absent.
 */
package app.solsano.messenger.data

data class SecurityNoticeDto(
    val id: Long,
    val kind: String,
    val source_address: String?,
    val created_at: String?,
)
