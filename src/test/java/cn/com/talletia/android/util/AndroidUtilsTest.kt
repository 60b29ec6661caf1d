/*
 * Checks the phone, process, security, string and location helpers under Robolectric, where every
 * answer comes from shadow state that the test sets up first. That state is the package manager's
 * resolvable intents, the telephony operator and phone type, the activity manager's process list
 * and the location providers. Each test sets the state, calls a helper and checks its result, and
 * sometimes also checks what the helper left behind, such as the started intent or the package it
 * asked to kill. The only state the tests share is the application from RuntimeEnvironment.
 */
package cn.com.talletia.android.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.Uri
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {

    /**
     * The application Robolectric builds for the running test; its package manager, activity
     * manager and system services are the shadows the tests configure.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneActionsOpenOnlyWhenAnAppHandlesThem() {
        // No resolve info has been registered yet, so neither intent resolves, and both helpers
        // are expected to report false instead of starting anything.
        assertFalse(PhoneUtils.dial(app, "10086"))
        assertFalse(PhoneUtils.sendSms(app, "10086", "hello"))

        val dialer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" } }
        // The resolve info matches this exact ACTION_DIAL tel: intent only, so the ACTION_CALL
        // intent checked below still resolves to nothing until it is registered separately.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086")), dialer)
        assertTrue(PhoneUtils.dial(app, "10086"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:10086", started.dataString)
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the dial intent must carry it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertFalse(PhoneUtils.call(app, "10086"))
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CALL, Uri.parse("tel:10086")), dialer)
        assertTrue(PhoneUtils.call(app, "10086"))
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun appVersionAndSystemProperties() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.1.0"
        assertEquals("2.1.0", PhoneUtils.getVersion(app))
        // The SDK property reads back the API level Robolectric emulates, which the test expects
        // to be 35.
        assertEquals("35", PhoneUtils.getSystemProperty("ro.build.version.sdk"))
        // An unknown property comes back as an empty string, not null.
        assertEquals("", PhoneUtils.getSystemProperty("no.such.property"))
    }

    @Test
    fun simOperatorAndPhoneType() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setSimOperator("46001")
        // An operator code the helper knows maps to its display name; the next line shows that an
        // unknown code comes back unchanged as the raw code.
        assertEquals("中国联通", PhoneUtils.getSimOperatorByMnc(app))
        telephony.setSimOperator("31026")
        assertEquals("31026", PhoneUtils.getSimOperatorByMnc(app))
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE)
        assertFalse(PhoneUtils.isPhone(app))
        assertEquals(TelephonyManager.PHONE_TYPE_NONE, PhoneUtils.getPhoneType(app))
    }

    @Test
    fun processesOfTheAppAndOthers() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The own process entry uses myPid so the helper can find the current process by matching
        // its pid.
        val own = ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), arrayOf(app.packageName))
        val other = ActivityManager.RunningAppProcessInfo("other:remote", 4242, arrayOf("other"))
        shadowOf(am).setProcesses(listOf(own, other))
        assertEquals(app.packageName, ProcessUtils.getCurrentProcessName(app))
        assertTrue(ProcessUtils.isMainProcess(app))
        // The result is the union of every listed process's package list, not of the process
        // names, so "other:remote" contributes "other".
        assertEquals(setOf(app.packageName, "other"), ProcessUtils.allBackgroundProcesses(app))
        // a package with no process is already gone; one whose process stays alive is not
        assertTrue(ProcessUtils.killBackgroundProcesses(app, "absent"))
        assertFalse(ProcessUtils.killBackgroundProcesses(app, "other"))
        // The shadow activity manager records the package last passed to killBackgroundProcesses.
        assertEquals("other", shadowOf(am).backgroundPackage)
        assertEquals(emptySet<String>(), ProcessUtils.killAllBackgroundProcesses(app))

        // with no process listed the name is read from /proc: here the JVM's command line
        shadowOf(am).setProcesses(emptyList())
        // Setting the shadow pid to the real JVM pid makes /proc/<pid>/cmdline readable; its
        // arguments are NUL-separated, so substringBefore keeps only the first, the java
        // executable.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        assertTrue(ProcessUtils.getCurrentProcessName(app).substringBefore('\u0000').endsWith("java"))
        // No process has pid Int.MAX_VALUE, so there is no /proc entry to read and the name falls
        // back to an empty string.
        ShadowProcess.setPid(Int.MAX_VALUE)
        assertEquals("", ProcessUtils.getProcessNameFromProc())
    }

    @Test
    fun urlsStringsKeysAndLocation() {
        assertTrue(SecurityUtil.isSafeUrl("https://prod.example/"))
        assertTrue(SecurityUtil.isSafeUrl("http://127.0.0.1/"))
        assertFalse(SecurityUtil.isSafeUrl("file:///sdcard/a.html"))
        assertFalse(SecurityUtil.isSafeUrl(""))
        assertEquals("日程 ok", CleanStringUtil.verifyNonNullString("日程 ok"))
        // The key is left-padded with '0' to 32 characters: "abc" has 3, so 29 zeros are added,
        // giving the 32 bytes an AES-256 key needs.
        assertEquals("0".repeat(29) + "abc", AESGCMUtils.aes256Key("abc"))

        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both GPS and network providers off, location counts as disabled; the next lines
        // show that the network provider alone is enough to enable it.
        assertFalse(SystemSettingsUtils.isLocServiceEnable(app))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(SystemSettingsUtils.isLocServiceEnable(app))
    }
}
