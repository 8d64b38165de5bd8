/*
 * Robolectric tests that drive the services and check their effects through shadows: queued
 * started-service intents, foreground notifications and window-manager views. Helpers build
 * accessibility node trees and feed the accessibility service a synthetic event for a given
 * package. eventSink and methodChannel are static, so tests that read them set them first.
 */
package com.jaldatra.bill_auto_record

import android.app.*
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.*
import android.widget.TextView
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channelId = "bill_auto_record_service"

    /**
     * Each call takes the oldest queued start intent off the queue. It returns null when nothing
     * was started.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedService

    private fun node(text: String?, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            // The shadow adds children that a plain obtained node cannot otherwise hold.
            children.forEach { shadowOf(this).addChild(it) }
        }

    private fun BillAccessibilityService.see(packageName: String, root: AccessibilityNodeInfo?): Intent? {
        // Clearing the queue first makes the returned intent the one this event caused, or null if
        // it caused none.
        shadowOf(app).clearStartedServices()
        shadowOf(this).setRootInActiveWindow(root)
        onAccessibilityEvent(AccessibilityEvent.obtain().also { it.packageName = packageName })
        return nextStarted()
    }

    @Test
    fun bootStartsKeepAliveServiceAndOtherActionsDoNot() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            // The broadcast is delivered only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(KeepAliveService::class.java.name, nextStarted()?.component?.className)
        }
        // Calling onReceive directly with an unrelated action must start nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(nextStarted())
    }

    @Test
    fun keepAliveServiceIsStickyInForegroundOnItsOwnChannel() {
        val service = Robolectric.buildService(KeepAliveService::class.java).create().get()
        // The null intent mirrors a sticky restart by the system.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(channelId, notification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channelId))
    }

    @Test
    fun accessibilityServiceGoesForegroundAndStartsKeepAliveService() {
        val service = Robolectric.setupService(BillAccessibilityService::class.java)
        // This id differs from KeepAliveService's 1002, so the two foreground notifications do not
        // replace each other.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(KeepAliveService::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun paymentScreenInListedAppShowsBallAndOtherScreensHideIt() {
        val service = Robolectric.setupService(BillAccessibilityService::class.java)
        // The root's null text adds nothing. The children's texts join with a newline in tree
        // order.
        val show = service.see("com.tencent.mm", node(null, node("支付成功"), node("¥12.50")))!!
        assertEquals(FloatingBallService.ACTION_SHOW, show.action)
        assertEquals("微信", show.getStringExtra(FloatingBallService.EXTRA_APP_NAME))
        assertEquals("支付成功\n¥12.50", show.getStringExtra(FloatingBallService.EXTRA_PAGE_TEXT))
        // Both a non-payment page in a listed app and a page in an unlisted package send hide.
        assertEquals(FloatingBallService.ACTION_HIDE, service.see("com.tencent.mm", node("聊天"))?.action)
        assertEquals(FloatingBallService.ACTION_HIDE, service.see("com.android.settings", node("支付成功"))?.action)
    }

    @Test
    fun detectionRules() {
        assertFalse(BillAccessibilityService.isPaymentPage(""))
        // Depth 49 is the last level read: text at depth 50 is left out.
        var root = node("支付成功", node("深层文本"))
        repeat(49) { root = node(null, root) }
        val service = Robolectric.setupService(BillAccessibilityService::class.java)
        // Only the outer text appears, which shows the deeper child was cut off.
        assertEquals("支付成功", service.see("com.tencent.mm", root)?.getStringExtra(FloatingBallService.EXTRA_PAGE_TEXT))
    }

    @Test
    fun floatingBallShowsOnceUpdatesHidesAndTapHandsPageToFlutter() {
        val sent = mutableListOf<Any?>()
        // This replaces the static sink so taps are recorded, and it stays set after the test.
        BillAccessibilityService.eventSink = object : EventChannel.EventSink {
            override fun success(event: Any?) { sent += event }
        }
        val ball = Robolectric.buildService(FloatingBallService::class.java).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(ball.get().getSystemService(WindowManager::class.java))
        // The Controller's intent only queues on the application, so it is moved into the service
        // built here by hand.
        fun deliver() = ball.withIntent(nextStarted()).startCommand(0, 1)

        FloatingBallService.controller.sendShowIntent(app, "微信", "支付成功")
        deliver()
        val view = windows.views.single() as TextView
        assertEquals("微信", view.text.toString())
        FloatingBallService.controller.sendShowIntent(app, "支付宝", "交易成功 ¥3")
        deliver()
        // A second show must reuse the attached view, not add another.
        assertEquals(listOf(view), windows.views)
        assertEquals("支付宝", view.text.toString())
        view.performClick()
        // The map's keys are the values of the EXTRA constants, and a tap sends the latest show's
        // data.
        assertEquals(listOf(mapOf("appName" to "支付宝", "pageText" to "交易成功 ¥3")), sent)
        FloatingBallService.controller.sendHideIntent(app)
        deliver()
        assertEquals(0, windows.views.size)
    }

    @Test
    fun mainActivityHandsFlutterChannelsToTheService() {
        BillAccessibilityService.methodChannel = null
        BillAccessibilityService.eventSink = null
        // Setup runs onCreate and configureFlutterEngine. eventSink is non-null only if onListen
        // fired during that call.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(BillAccessibilityService.methodChannel)
        assertNotNull(BillAccessibilityService.eventSink)
    }
}
