/*
 * One titled, explained device risk result with its severity level.
 */
package app.solsano.messenger.security

data class DeviceRiskFinding(
    val title: String,
    val detail: String,
    val level: DeviceRiskLevel
)
