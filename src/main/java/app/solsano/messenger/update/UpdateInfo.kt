/*
 * Immutable update record; sha256 and notes may be null, other fields required.
 */
package app.solsano.messenger.update

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val mandatory: Boolean,
    val notes: String?
)
