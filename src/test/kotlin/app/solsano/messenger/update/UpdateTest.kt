/*
 * Checks UpdateUrlPolicy's accepted and refused URLs, and AppUpdateManager against the backend
 * stand-in's update host: the manifest is read, an APK whose SHA-256 matches opens the installer
 * on the provider's URI, a wrong or missing hash is refused and the file removed, and an app that
 * may not request installs is sent to that setting.
 */
package app.solsano.messenger.update

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The activity is rebuilt before each test, and its package manager and started-activity queue
     * are what the tests set and inspect through Robolectric shadows.
     */
    private lateinit var activity: Activity

    @Before fun setUp() {
        BackendStandIn.ensureStarted(File(System.getProperty("javax.net.ssl.trustStore")))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test fun policyAcceptsOnlyTheUpdateHostPaths() {
        assertTrue(UpdateUrlPolicy.isAllowedManifest(UpdateUrlPolicy.UPDATE_JSON_URL))
        assertTrue(UpdateUrlPolicy.isAllowedApk("https://updates.example/android/app-1.apk"))
        // An explicit 443 is the https default and passes, while 8443 is refused; each refused URL
        // below is the message of its own failing assertion.
        assertTrue(UpdateUrlPolicy.isAllowedApk("https://updates.example:443/android/app-1.apk"))
        listOf(
            "http://updates.example/android/app-1.apk",
            "https://evil.example/android/app-1.apk",
            "https://updates.example:8443/android/app-1.apk",
            "https://user@updates.example/android/app-1.apk",
            "https://updates.example/android/app-1.apk?x=1",
            "https://updates.example/android/app-1.apk#x",
            "https://updates.example/android/sub/app-1.apk",
            "https://updates.example/android/../app-1.apk",
            "https://updates.example/android/%2e%2e/app-1.apk",
            "https://updates.example/android//app-1.apk",
            "https://updates.example/android/app-1.APK",
            "https://updates.example/android/update.json",
        ).forEach { assertFalse(it, UpdateUrlPolicy.isAllowedApk(it)) }
        // The manifest passes only at its exact URL, so even an added query string is refused.
        assertFalse(UpdateUrlPolicy.isAllowedManifest("https://updates.example/android/update.json?v=2"))
    }

    @Test fun verifiedApkOpensTheInstaller() = runBlocking {
        val info = AppUpdateManager(activity).checkForUpdate()!!
        // Install rights are granted first, so the result depends only on the hash check.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallResult.InstallerOpened, AppUpdateManager(activity).downloadAndInstall(activity, info))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets the provider's URI for the downloaded file, not a file path.
        assertEquals(UpdateApkProvider.uri(activity), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(UpdateApkProvider.file(activity).length() > 0)
    }

    @Test fun wrongOrMissingHashIsRefused() = runBlocking {
        val info = AppUpdateManager(activity).checkForUpdate()!!
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The hash's first character is flipped so it always differs: '0' becomes '1' and anything
        // else becomes '0', so "ab12…" becomes "0b12…".
        val tampered = info.copy(sha256 = info.sha256!!.replaceRange(0, 1, if (info.sha256!![0] == '0') "1" else "0"))
        assertTrue(AppUpdateManager(activity).downloadAndInstall(activity, tampered) is InstallResult.Error)
        // A refused download must not leave its file behind.
        assertFalse(UpdateApkProvider.file(activity).exists())
        assertTrue(AppUpdateManager(activity).downloadAndInstall(activity, info.copy(sha256 = null)) is InstallResult.Error)
        // Neither refusal may start any activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test fun withoutInstallRightTheSettingIsOpened() = runBlocking {
        val info = AppUpdateManager(activity).checkForUpdate()!!
        // With the right denied, the unknown-sources setting is opened instead of the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(InstallResult.PermissionRequired, AppUpdateManager(activity).downloadAndInstall(activity, info))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }
}
