/*
 * Three severity levels for device risk findings, ordered GREEN, YELLOW, RED.
 */
package app.solsano.messenger.security

enum class DeviceRiskLevel {
    GREEN,
    YELLOW,
    RED
}
