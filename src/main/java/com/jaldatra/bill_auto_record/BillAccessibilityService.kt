/*
 * Watches screens of a fixed list of apps through accessibility events and decides whether each
 * shows a payment-related page. Every event flattens the active window's node tree into text and
 * matches it against keywords. A match asks FloatingBallService's controller to show with the
 * app's display name and the text, and anything else asks it to hide. On creation the service also
 * posts its own foreground notification and starts KeepAliveService.
 */
package com.jaldatra.bill_auto_record

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class BillAccessibilityService : AccessibilityService() {
    companion object {
        /**
         * Keys are package names, and only these packages get their screen text read; the value is
         * the display name passed on to the floating ball.
         */
        private val appNames = mapOf(
            "com.tencent.mm" to "微信",
            "com.eg.android.AlipayGphone" to "支付宝",
            "me.ele" to "饿了么",
            "com.sankuai.meituan" to "美团",
            "com.ss.android.ugc.aweme" to "抖音",
            "com.xunmeng.pinduoduo" to "拼多多",
            "com.jingdong.app.mall" to "京东",
            "com.taobao.taobao" to "淘宝",
            "com.tmall.wireless" to "天猫",
            "com.achievo.vipshop" to "唯品会",
            "com.xingin.xhs" to "小红书",
            "com.smile.gifmaker" to "快手",
            "com.dianping.v1" to "大众点评",
            "com.suning.mobile.ebuy" to "苏宁易购",
            "com.Qunar" to "去哪儿",
            "ctrip.android.view" to "携程",
            "com.sankuai.meituan.takeoutnew" to "美团外卖",
            "com.yaya.zone" to "丫丫购物",
            "com.tencent.android.qqdownloader" to "应用宝",
            "com.baidu.searchbox" to "百度"
        )

        /**
         * Matching is by substring, so a short entry such as "支付" already matches any page
         * containing a longer phrase like "确认支付".
         */
        private val paymentKeywords = setOf(
            "支付成功", "转账成功", "交易成功", "收款成功", "已收款", "已付款", "已转账", "支付完成", "交易完成", "转账完成", "收款完成", "订单完成",
            "订单详情", "订单信息", "交易详情", "交易信息", "支付详情", "转账详情", "收款详情",
            "付款", "支付", "转账", "收款", "交易", "微信支付", "支付宝支付", "银行卡支付", "云闪付", "数字人民币", "扫码支付", "快捷支付", "订单支付", "在线支付", "扫码付款", "收银台", "结算页", "确认支付", "立即支付",
            "支付金额", "转账金额", "交易金额", "实付金额", "订单金额",
            "商家收款", "店铺收款", "收款商家", "收款方", "付款方",
            "红包详情", "红包记录", "发红包", "收红包", "支付方式", "交易方式", "支付渠道",
            "交易单号", "支付单号", "订单编号"
        )

        var methodChannel: MethodChannel? = null

        var eventSink: EventChannel.EventSink? = null

        /**
         * Returns true on the first keyword found anywhere in the text; an empty text matches
         * nothing and yields false.
         */
        fun isPaymentPage(text: String): Boolean = paymentKeywords.any { text.contains(it) }
    }

    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before the notification below is posted, because on API 26 and
        // later a notification needs a registered channel, so keep this order.
        createNotificationChannel()
        startForegroundNotification()
        Log.i("BillAccessibilityService", "无障碍服务已创建")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i("BillAccessibilityService", "无障碍服务已连接")
    }

    override fun onInterrupt() {
        Log.w("BillAccessibilityService", "无障碍服务被中断")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w("BillAccessibilityService", "无障碍服务被销毁")
    }

    private fun createNotificationChannel() {
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the one given to the builder in startForegroundNotification; low
            // importance posts the ongoing notification without sound.
            val serviceChannel = NotificationChannel(
                "bill_auto_record_service",
                "自动记账服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "监控支付页面以实现自动记账"
            }
            notificationManager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun getNodeText(info: AccessibilityNodeInfo?): String = collectNodeText(info, 0)

    // 递归采集无障碍节点文本
    private fun collectNodeText(info: AccessibilityNodeInfo?, depth: Int): String {
        if (info == null) return ""
        // Caps recursion at 50 levels, and any deeper subtree is dropped as empty text.
        if (depth >= 50) {
            Log.w("BillAccessibilityService", "达到最大递归深度，停止递归")
            return ""
        }
        val sb = StringBuilder()
        try {
            // Pre-order walk: a node's trimmed text comes first with a newline, then its children
            // from left to right, so a node "A" with one child "B" yields "A\nB\n".
            info.text?.let { sb.append(it.toString().trim()).append("\n") }
            for (i in 0 until info.childCount) {
                try {
                    info.getChild(i)?.let { child ->
                        sb.append(collectNodeText(child, depth + 1))
                        // Each child obtained here is recycled after its subtree is read, while
                        // the root is recycled by onAccessibilityEvent instead.
                        child.recycle()
                    }
                } catch (e: Exception) {
                    // A failing child is logged and skipped, so its siblings are still read.
                    Log.e("BillAccessibilityService", "获取子节点出错: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // After an outer failure, the text gathered so far is still returned.
            Log.e("BillAccessibilityService", "处理节点出错: ${e.message}")
        }
        return sb.toString()
    }

    private fun startForegroundNotification() {
        // 启动前台通知
        val notification: Notification = NotificationCompat.Builder(this, "bill_auto_record_service")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentTitle("自动记账服务")
            .setContentText("正在监控支付页面")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

       startForeground(1001, notification)

        // 启动 KeepAliveService
        val intent = Intent(this, KeepAliveService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, a foreground service has to be started with startForegroundService;
            // older versions use a plain start.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // 监听无障碍事件
        val packageName = event.packageName?.toString() ?: return
        // With no active window root, the event is ignored and no hide request is sent, so the
        // floating ball keeps its last state.
        val rootNode = rootInActiveWindow ?: return
        try {
                Log.d("BillAccessibilityService", "检测到界面变化：$packageName")
                val appName = appNames[packageName]
                if (appName == null) {
                    // Any package outside the name map hides the ball, so switching to another app
                    // clears it.
                    FloatingBallService.controller.sendHideIntent(applicationContext)
                    return
                }
                val pageText = getNodeText(rootNode).trim()
                Log.d("BillAccessibilityService", "${appName}页面文本：\n$pageText")
                if (isPaymentPage(pageText)) {
                    Log.i("BillAccessibilityService", "检测到${appName}支付相关页面")
                    FloatingBallService.controller.sendShowIntent(applicationContext, appName, pageText)
                } else {
                    FloatingBallService.controller.sendHideIntent(applicationContext)
                }
        } catch (e: Exception) {
            Log.e("BillAccessibilityService", "处理无障碍事件出错", e)
        } finally {
            try {
                // Runs on every path after the root was obtained, including the early return for
                // unlisted packages.
                rootNode.recycle()
            } catch (e: Exception) {
                Log.e("BillAccessibilityService", "释放rootNode出错", e)
            }
        }
    }
}
