/*
 * Inspects device settings and conditions that can widen what other software may do, and records
 * each one as a finding. scan runs six independent checks in a fixed order, and each check adds at
 * most one finding to a shared list. The levels are then folded into one report level. Every
 * system read is wrapped in runCatching, so a failing or denied query counts as no signal instead
 * of aborting the scan.
 */
package app.solsano.messenger.security

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.io.File

class DeviceRiskScanner(private val context: Context) {
    fun scan(): DeviceRiskReport {
        // The builder's receiver is passed to each check, so findings keep the order in which the
        // checks run.
        val findings = buildList {
            checkRootSignals(this)
            checkDeveloperSettings(this)
            checkAccessibility(this)
            checkNotificationListeners(this)
            checkDeviceAdmins(this)
            checkVpn(this)
        }
        // The highest level wins: findings at YELLOW and RED give RED, and no findings at all give
        // GREEN.
        val level = when {
            findings.any { it.level == DeviceRiskLevel.RED } -> DeviceRiskLevel.RED
            findings.any { it.level == DeviceRiskLevel.YELLOW } -> DeviceRiskLevel.YELLOW
            else -> DeviceRiskLevel.GREEN
        }
        // checkedAt keeps its default, so the timestamp is taken when the report is built.
        return DeviceRiskReport(level = level, findings = findings)
    }

    private fun checkRootSignals(out: MutableList<DeviceRiskFinding>) {
        val paths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/app/Superuser.apk",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
        )
        // A path that throws on access counts as absent, and any single existing path sets the
        // signal.
        val pathSignal = paths.any { path -> runCatching { File(path).exists() }.getOrDefault(false) }
        // Build.TAGS may be null, so it is replaced with an empty string before matching.
        val tags = Build.TAGS.orEmpty()
        val testKeysSignal = tags.contains("test-keys", ignoreCase = true)
        if (pathSignal || testKeysSignal) {
            // When both signals are present they merge into one RED finding, joined by a comma.
            val details = buildList {
                if (pathSignal) add("найдены признаки su/root")
                if (testKeysSignal) add("система собрана с test-keys")
            }.joinToString(", ")
            out += DeviceRiskFinding(
                title = "Целостность системы",
                detail = "$details. Это может расширять возможности других программ на устройстве.",
                level = DeviceRiskLevel.RED,
            )
        }
    }

    private fun checkDeveloperSettings(out: MutableList<DeviceRiskFinding>) {
        val resolver = context.contentResolver
        // A missing setting reads as 0, so only an explicit value of 1 counts as enabled.
        val devOptions = runCatching { Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1 }.getOrDefault(false)
        val adb = runCatching { Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1 }.getOrDefault(false)
        // When ADB is on, only the ADB finding is added, never a second one for developer options.
        if (adb) {
            out += DeviceRiskFinding("USB debugging / ADB", "ADB включён. При физическом или доверенном компьютерном доступе это увеличивает поверхность атаки.", DeviceRiskLevel.YELLOW)
        } else if (devOptions) {
            out += DeviceRiskFinding("Режим разработчика", "Параметры разработчика включены. Это не означает компрометацию, но требует внимания.", DeviceRiskLevel.YELLOW)
        }
    }

    private fun checkAccessibility(out: MutableList<DeviceRiskFinding>) {
        // The setting holds colon-separated flattened component names, and a null value becomes
        // empty and yields no finding.
        val raw = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty() }.getOrDefault("")
        val items = componentLabels(raw)
        if (items.isNotEmpty()) out += DeviceRiskFinding("Accessibility Services", "Активные службы: ${items.joinToString()}. Такие службы могут иметь расширенный доступ к интерфейсу и вводу.", DeviceRiskLevel.YELLOW)
    }

    private fun checkNotificationListeners(out: MutableList<DeviceRiskFinding>) {
        val raw = runCatching { Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty() }.getOrDefault("")
        val items = componentLabels(raw)
        if (items.isNotEmpty()) out += DeviceRiskFinding("Доступ к уведомлениям", "Доступ имеют: ${items.joinToString()}. Это может позволять другим приложениям читать содержимое уведомлений.", DeviceRiskLevel.YELLOW)
    }

    private fun checkDeviceAdmins(out: MutableList<DeviceRiskFinding>) {
        // If the service is unavailable, the check is skipped silently.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val admins = runCatching { dpm.activeAdmins.orEmpty() }.getOrDefault(emptyList())
        if (admins.isNotEmpty()) out += DeviceRiskFinding("Администраторы устройства", "Активные администраторы: ${admins.map { componentLabel(it) }.distinct().joinToString()}. Проверьте, что все они вам известны.", DeviceRiskLevel.YELLOW)
    }

    private fun checkVpn(out: MutableList<DeviceRiskFinding>) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val hasVpn = runCatching {
            // This is true if any network has the VPN transport, and a network without
            // capabilities counts as not VPN.
            cm.allNetworks.any { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
        if (hasVpn) out += DeviceRiskFinding("VPN", "На устройстве активен VPN. Это может быть нормальной настройкой; убедитесь, что вы доверяете используемому VPN.", DeviceRiskLevel.YELLOW)
    }

    /**
     * Entries that cannot be parsed as a component are dropped, and duplicates collapse, so two
     * services from one app show one label.
     */
    private fun componentLabels(raw: String): List<String> = raw.split(':')
        .mapNotNull { ComponentName.unflattenFromString(it.trim()) }
        .map { componentLabel(it) }
        .distinct()

    private fun componentLabel(component: ComponentName): String {
        return runCatching {
            // If the package lookup fails, the raw package name is shown instead.
            val app = context.packageManager.getApplicationInfo(component.packageName, 0)
            context.packageManager.getApplicationLabel(app).toString()
        }.getOrDefault(component.packageName)
    }
}
