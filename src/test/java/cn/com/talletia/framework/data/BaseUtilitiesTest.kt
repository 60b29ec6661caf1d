package cn.com.talletia.framework.data

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Observer
import cn.com.talletia.app.base.data.eventbus.LanguageEvent
import cn.com.talletia.app.base.data.eventbus.ZTELiveEventBus
import cn.com.talletia.app.ztelogupload.manager.resettableLazy
import cn.com.talletia.app.ztelogupload.manager.resettableManager
import cn.com.talletia.commonutils.AppConfigUtils
import cn.com.talletia.commonutils.UrlLoaderUtil
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.extension.errorToast
import cn.com.talletia.framework.data.extension.getRouterService
import cn.com.talletia.framework.data.extension.getRouterServiceNullable
import cn.com.talletia.framework.data.extension.startNavigation
import cn.com.talletia.framework.data.extension.warningToast
import cn.com.talletia.framework.data.utils.BaseMMkvUtil
import cn.com.talletia.framework.data.utils.LANGUAGE_CHINESE
import cn.com.talletia.framework.data.utils.LANGUAGE_ENGLISH
import cn.com.talletia.framework.data.utils.Languages
import cn.com.talletia.framework.data.utils.StopServerInfo
import cn.com.talletia.framework.data.utils.StopServerObserver
import cn.com.talletia.framework.data.utils.Subscriber
import cn.com.talletia.framework.data.utils.SubscriberResult
import cn.com.talletia.framework.data.utils.getMetaData
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.zmail.lib.calendar.CalendarBean
import cn.com.talletia.zmail.lib.calendar.CalendarData
import cn.com.talletia.zmail.lib.calendar.EVENT_FILTER_ALL
import cn.com.talletia.zmail.lib.calendar.EVENT_FILTER_HANDLED
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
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
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BaseUtilitiesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theChosenLanguageReachesTheScreensOpenedAfterItAndItsListeners() {
        val heard = mutableListOf<String>()
        ZTELiveEventBus.observeForever<LanguageEvent>(Observer { heard += it.language })
        Languages.setLocalLanType(LANGUAGE_CHINESE)
        ZTELiveEventBus.post(LanguageEvent(LANGUAGE_CHINESE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LANGUAGE_CHINESE), heard)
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
        ZTELiveEventBus.observeForever<Int>("unread", Observer { unread += it })
        ZTELiveEventBus.get<Int>("unread").post(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3), unread)
    }

    @Test
    fun stopServiceNoticeOpensThePageForTheSubscriberOfItsApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val observer = StopServerObserver.get()
        observer.init(BaseActivity::class.java)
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
        observer.observe(StopServerInfo("A05001", "https://notice.example/stop"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(observer.match("A001"))
    }

    @Test
    fun routesSettingsAndToasts() {
        val update: AppUpdateInterface = getRouterService("/cn_com_talletia_app_update/appUpdateService")
        assertSame(update, getRouterServiceNullable<AppUpdateInterface>("/cn_com_talletia_app_update/appUpdateService"))
        assertNull(getRouterServiceNullable<AppUpdateInterface>("/nowhere/service"))
        val lost = mutableListOf<String>()
        startNavigation("/nowhere/screen", object : NavigationCallback {
            override fun onFound(postcard: Postcard) {}
            override fun onLost(postcard: Postcard) { lost += postcard.path }
            override fun onArrival(postcard: Postcard) {}
            override fun onInterrupt(postcard: Postcard) {}
        }, app) { withString("from", "test") }
        assertEquals(listOf("/nowhere/screen"), lost)

        BaseMMkvUtil.setBooleanConfig("autoPlay", true)
        BaseMMkvUtil.setStringConfig("server", "127.0.0.1")
        BaseMMkvUtil.addOrModifyInt("count", 3)
        assertTrue(BaseMMkvUtil.getBooleanConfig("autoPlay", false))
        assertEquals("127.0.0.1", BaseMMkvUtil.getStringConfig("server", ""))
        assertEquals(3, BaseMMkvUtil.getInt(BaseMMkvUtil.DEFAULT_SHARED_PREF_FILE_NAME, "count", 0))
        assertEquals("none", BaseMMkvUtil.getStringUserIdConfig("server", "none"))

        assertEquals("fttrelife", getMetaData("CURRENT_FLAVOR"))
        assertEquals("fttrelife", AppConfigUtils.getFlavorInfo(app))
        UrlLoaderUtil.initialize(app)
        assertEquals("https://prod.example:443/", UrlLoaderUtil.getValueForKey("updateServer"))
        assertEquals("", UrlLoaderUtil.getValueForKey("unknown"))

        errorToast(app, "no network")
        assertEquals("no network", ShadowToast.getTextOfLatestToast())
        warningToast(app, android.R.string.ok)
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun calendarListsCompareInOrderAndLazyValuesAreMadeAgainAfterAReset() {
        val standup = CalendarBean("1", "standup", 0, 1)
        val review = CalendarBean("2", "review", 2, 3)
        assertEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup, review)), CalendarData(EVENT_FILTER_ALL, listOf(standup.copy(), review)))
        assertNotEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup, review)), CalendarData(EVENT_FILTER_ALL, listOf(review, standup)))
        assertNotEquals(CalendarData(EVENT_FILTER_ALL, listOf(standup)), CalendarData(EVENT_FILTER_HANDLED, listOf(standup)))

        val manager = resettableManager()
        var made = 0
        val holder = object { val value: Int by resettableLazy(manager) { ++made } }
        assertEquals(1, holder.value)
        assertEquals(1, holder.value)
        manager.reset()
        assertEquals(2, holder.value)
    }
}
