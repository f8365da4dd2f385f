/*
 * Scan result: overall level, individual findings and the time of the check.
 */
package app.solsano.messenger.security

data class DeviceRiskReport(
    val level: DeviceRiskLevel,
    val findings: List<DeviceRiskFinding>,
    val checkedAt: Long = System.currentTimeMillis(),
) {
    /**
     * The text depends only on the level, never on the findings.
     */
    val summary: String get() = when (level) {
        DeviceRiskLevel.GREEN -> "Явных рискованных настроек не обнаружено"
        DeviceRiskLevel.YELLOW -> "Есть настройки, требующие внимания"
        DeviceRiskLevel.RED -> "Обнаружены признаки повышенного риска"
    }
}
