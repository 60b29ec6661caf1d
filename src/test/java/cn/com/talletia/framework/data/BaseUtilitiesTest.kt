/*
 * Checks framework utilities inside one Robolectric application. The areas covered are: language
 * choice and the live event bus, moving preferences into MMKV, stop-service notices, router
 * service lookup and lost navigation, MMKV settings, manifest and URL configuration, toasts, app
 * version and the default HTTP stack, password strength, calendar equality and resettable lazy
 * values. Several of these keep app-wide state (Languages, BaseMMkvUtil, the StopServerObserver
 * from get()), so each test first sets what it asserts.
 */
package cn.com.talletia.framework.data

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import androidx.lifecycle.Observer
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.data.eventbus.LanguageEvent
import cn.com.talletia.app.base.data.eventbus.ZTELiveEventBus
import cn.com.talletia.app.base.logger.http.ILogApi
import cn.com.talletia.app.ztelogupload.manager.resettableLazy
import cn.com.talletia.app.ztelogupload.manager.resettableManager
import cn.com.talletia.commonutils.AppConfigUtils
import cn.com.talletia.commonutils.UrlLoaderUtil
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.extension.errorToast
import cn.com.talletia.framework.data.extension.getRouterService
import cn.com.talletia.framework.data.extension.getRouterService2Java
import cn.com.talletia.framework.data.extension.getRouterServiceNullable
import cn.com.talletia.framework.data.extension.infoToast
import cn.com.talletia.framework.data.extension.startNavigation
import cn.com.talletia.framework.data.extension.successToast
import cn.com.talletia.framework.data.extension.warningToast
import cn.com.talletia.framework.data.utils.BaseMMkvUtil
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import cn.com.talletia.framework.data.utils.LANGUAGE
import cn.com.talletia.framework.data.utils.LANGUAGE_CHINESE
import cn.com.talletia.framework.data.utils.LANGUAGE_ENGLISH
import cn.com.talletia.framework.data.utils.Languages
import cn.com.talletia.framework.data.utils.StopServerInfo
import cn.com.talletia.framework.data.utils.StopServerObserver
import cn.com.talletia.framework.data.utils.Subscriber
import cn.com.talletia.framework.data.utils.SubscriberResult
import cn.com.talletia.framework.data.utils.createDefaultRetrofitApi
import cn.com.talletia.framework.data.utils.getAppCurVersionCode
import cn.com.talletia.framework.data.utils.getAppCurVersionName
import cn.com.talletia.framework.data.utils.getCurrentApkFile
import cn.com.talletia.framework.data.utils.getDefaultOkHttpBuilder
import cn.com.talletia.framework.data.utils.getMetaData
import cn.com.talletia.framework.data.utils.getStringByLocale
import cn.com.talletia.migrate.SpMigrateManager
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.zmail.lib.calendar.CalendarBean
import cn.com.talletia.zmail.lib.calendar.CalendarData
import cn.com.talletia.zmail.lib.calendar.EVENT_FILTER_ALL
import cn.com.talletia.zmail.lib.calendar.EVENT_FILTER_HANDLED
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.talletia.smarthome.router.utils.SLRouterUtils
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.LogServer

@RunWith(RobolectricTestRunner::class)
class BaseUtilitiesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theChosenLanguageReachesTheScreensOpenedAfterItAndItsListeners() {
        val heard = mutableListOf<String>()
        ZTELiveEventBus.observeForever<LanguageEvent>(Observer { heard += it.language })
        Languages.setLocalLanType(LANGUAGE_CHINESE)
        ZTELiveEventBus.post(LanguageEvent(LANGUAGE_CHINESE))
        // Events posted with postAcrossApp also reach observers in this process. Delivery waits
        // for the main looper, hence the idle before the check; the two languages arrive in
        // posting order.
        ZTELiveEventBus.postAcrossApp(LanguageEvent(LANGUAGE_ENGLISH))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LANGUAGE_CHINESE, LANGUAGE_ENGLISH), heard)
        // The language is set before the activity is built, because a screen takes its locale when
        // it is created.
        val zh = Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertEquals(Locale.SIMPLIFIED_CHINESE, zh.get().resources.configuration.locales[0])
        assertTrue(Languages.isChinese)
        zh.pause().stop().destroy()

        Languages.setLocalLanType(LANGUAGE_ENGLISH)
        val en = Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertEquals(Locale.ENGLISH, en.get().resources.configuration.locales[0])
        assertFalse(Languages.isChinese)
        en.pause().stop().destroy()

        // a keyed channel carries any type
        val unread = mutableListOf<Int>()
        // The channel is keyed by the string "unread", not by the event type, so a plain Int can
        // travel on it.
        ZTELiveEventBus.observeForever<Int>("unread", Observer { unread += it })
        ZTELiveEventBus.get<Int>("unread").post(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3), unread)
    }

    @Test
    fun aLanguageLeftInThePreferencesMovesToMmkvOnceAndStringsResolveInTheAskedLocale() {
        val sp = PreferenceManager.getDefaultSharedPreferences(app)
        // Clearing the migrated mark lets the first migrateSpToMmkv copy the language. The second
        // call then ignores the changed preference, because the file is marked migrated again.
        SpMigrateManager.setFileMigrated(PreferenceManager.getDefaultSharedPreferencesName(app), false)
        sp.edit().putString(LANGUAGE, LANGUAGE_ENGLISH).commit()
        Languages.migrateSpToMmkv(app)
        assertEquals(LANGUAGE_ENGLISH, Languages.localLanType)
        sp.edit().putString(LANGUAGE, LANGUAGE_CHINESE).commit()
        Languages.migrateSpToMmkv(app)
        assertEquals(LANGUAGE_ENGLISH, Languages.localLanType)

        // getStringByLocale resolves in the given locale whatever the app's current language; the
        // plain getString still answers in English.
        assertEquals("确定", app.getStringByLocale(android.R.string.ok, Locale.SIMPLIFIED_CHINESE))
        assertEquals("OK", app.getString(android.R.string.ok))
    }

    @Test
    fun stopServiceNoticeOpensThePageForTheSubscriberOfItsApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val observer = StopServerObserver.get()
        observer.init(BaseActivity::class.java)
        // Returning Show(activity) for A05001 lets that activity open the notice page; any other
        // app id returns Ignore, so nothing starts.
        val subscriber = Subscriber { if (it.appId == "A05001") SubscriberResult.Show(activity) else SubscriberResult.Ignore }
        observer.register(subscriber)
        try {
            observer.observe(StopServerInfo("A05002", "https://notice.example/stop"))
            assertNull(shadowOf(activity).nextStartedActivity)
            observer.observe(StopServerInfo("A05001", "https://notice.example/stop"))
            val notice = shadowOf(activity).nextStartedActivity
            assertEquals(BaseActivity::class.java.name, notice.component!!.className)
            assertEquals("https://notice.example/stop", notice.getStringExtra("url"))
        } finally {
            observer.unregister(subscriber)
        }
        // Once the subscriber is unregistered, the same notice starts nothing.
        observer.observe(StopServerInfo("A05001", "https://notice.example/stop"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(observer.match("A001"))
    }

    @Test
    fun routesSettingsAndToasts() {
        val update: AppUpdateInterface = getRouterService("/cn_com_talletia_app_update/appUpdateService")
        // Both lookups return the same service instance for a known path; an unknown path gives
        // null instead of throwing.
        assertSame(update, getRouterServiceNullable<AppUpdateInterface>("/cn_com_talletia_app_update/appUpdateService"))
        assertNull(getRouterServiceNullable<AppUpdateInterface>("/nowhere/service"))
        val lost = mutableListOf<String>()
        val callback = object : NavigationCallback {
            override fun onFound(postcard: Postcard) {}
            override fun onLost(postcard: Postcard) { lost += postcard.path }
            override fun onArrival(postcard: Postcard) {}
            override fun onInterrupt(postcard: Postcard) {}
        }
        startNavigation("/nowhere/screen", callback, app) { withString("from", "test") }
        assertSame(update, getRouterService2Java<AppUpdateInterface>("/cn_com_talletia_app_update/appUpdateService"))
        assertNull(getRouterService2Java<AppUpdateInterface>("/nowhere/service", callback))
        // Both the failed screen navigation and the failed Java-style lookup reach the callback's
        // onLost, in call order.
        assertEquals(listOf("/nowhere/screen", "/nowhere/service"), lost)

        BaseMMkvUtil.setBooleanConfig("autoPlay", true)
        BaseMMkvUtil.setStringConfig("server", "127.0.0.1")
        BaseMMkvUtil.addOrModifyInt("count", 3)
        assertTrue(BaseMMkvUtil.getBooleanConfig("autoPlay", false))
        assertEquals("127.0.0.1", BaseMMkvUtil.getStringConfig("server", ""))
        assertEquals(3, BaseMMkvUtil.getInt(BaseMMkvUtil.DEFAULT_SHARED_PREF_FILE_NAME, "count", 0))
        // The user-id store is separate from the plain config, so "server" set above is not found
        // there and the default comes back.
        assertEquals("none", BaseMMkvUtil.getStringUserIdConfig("server", "none"))
        // A value put in the ssoAuthLoginAddressSP file under ssoAuthLoginIp is what
        // getSSOAuthLoginIp reads.
        MmkvUtils.put("ssoAuthLoginIp", "127.0.0.1", "ssoAuthLoginAddressSP")
        assertEquals("127.0.0.1", BaseMMkvUtil.getSSOAuthLoginIp())
        assertTrue(AppConfigUtils.isTypeInternal())

        assertEquals("fttrelife", getMetaData("CURRENT_FLAVOR"))
        assertEquals("fttrelife", AppConfigUtils.getFlavorInfo(app))
        UrlLoaderUtil.initialize(app)
        assertEquals("https://prod.example:443/", UrlLoaderUtil.getValueForKey("updateServer"))
        // An unknown key yields an empty string rather than null.
        assertEquals("", UrlLoaderUtil.getValueForKey("unknown"))

        // Each toast helper takes either text or a string resource id; the latest toast shows the
        // resolved text.
        errorToast(app, "no network")
        assertEquals("no network", ShadowToast.getTextOfLatestToast())
        warningToast(app, android.R.string.ok)
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast())
        infoToast(app, "synced")
        assertEquals("synced", ShadowToast.getTextOfLatestToast())
        successToast(app, android.R.string.cancel)
        assertEquals(app.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appVersionApkAndTheDefaultHttpStack() {
        // Changing the shadowed package info is what the version helpers then read.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionCode = 7; versionName = "2.1.0" }
        assertEquals(7, app.getAppCurVersionCode())
        assertEquals("2.1.0", app.getAppCurVersionName())
        assertEquals(File(app.packageCodePath), app.getCurrentApkFile())

        // a builder of the default client shares its pool and leaves its settings alone
        val quick = getDefaultOkHttpBuilder().readTimeout(1, TimeUnit.SECONDS).build()
        assertSame(DefaultOkHttpClient.httpClient.value.connectionPool, quick.connectionPool)
        assertEquals(10_000, DefaultOkHttpClient.httpClient.value.readTimeoutMillis)
        val server = LogServer.get().apply { addTask("A07001", "t-api", 0, 1) }
        // The API is built on the log server's emp/ base url; blockingGet waits for the single
        // task response.
        val task = createDefaultRetrofitApi<ILogApi>(server.url("emp/")).getTask("A07001").blockingGet()
        assertEquals("t-api", task.bo!!.taskId)
    }

    @Test
    fun passwordStrengthCountsCharacterKinds() {
        // Examples: upper case, lower case and a digit in eight characters give 2; lower case and
        // a digit give 1; lower case only gives 0; the three-character Ab1 gives 0 despite having
        // three kinds.
        assertEquals(2, SLRouterUtils.checkPasswordStrength("Abcdefg1"))
        assertEquals(1, SLRouterUtils.checkPasswordStrength("abcdefg1"))
        assertEquals(0, SLRouterUtils.checkPasswordStrength("abcdefgh"))
        assertEquals(0, SLRouterUtils.checkPasswordStrength("Ab1"))
    }

    @Test
    fun calendarListsCompareInOrderAndLazyValuesAreMadeAgainAfterAReset() {
        val standup = CalendarBean("1", "standup", 0, 1)
        val review = CalendarBean("2", "review", 2, 3)
        // CalendarData compares by value: a copied bean is equal, but the same beans in another
        // order, or under another filter, are not.
        assertEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup, review)), CalendarData(EVENT_FILTER_ALL, listOf(standup.copy(), review)))
        assertNotEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup, review)), CalendarData(EVENT_FILTER_ALL, listOf(review, standup)))
        assertNotEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup)), CalendarData(EVENT_FILTER_HANDLED, listOf(standup)))

        val manager = resettableManager()
        var made = 0
        // The counter rises only when the lazy value is computed. It reads 1 twice before the
        // reset and 2 after it, so manager.reset() forces exactly one new computation on the next
        // read.
        val holder = object { val value: Int by resettableLazy(manager) { ++made } }
        assertEquals(1, holder.value)
        assertEquals(1, holder.value)
        manager.reset()
        assertEquals(2, holder.value)
    }
}
