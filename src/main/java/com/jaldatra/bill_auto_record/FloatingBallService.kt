/*
 * Shows a round overlay label at the right edge of the screen and, on tap, pushes the latest app
 * name and page text to BillAccessibilityService.eventSink. Callers send it start intents through
 * Controller, and onStartCommand dispatches each one to show or hide by its action. The click
 * listener is created once and reads `page` when tapped, so it always sends the newest data.
 * `ball` is non-null only while the view is attached to the WindowManager.
 */
package com.jaldatra.bill_auto_record

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

// 悬浮球：支付页面出现时显示，点击后把页面文本交给 Flutter
class FloatingBallService : Service() {
    companion object {
        const val ACTION_SHOW = "show"
        const val ACTION_HIDE = "hide"
        const val EXTRA_APP_NAME = "appName"
        const val EXTRA_PAGE_TEXT = "pageText"

        /**
         * One shared Controller lets callers send show and hide requests without holding a service
         * instance.
         */
        val controller = Controller()
    }

    class Controller {
        fun sendShowIntent(context: Context, appName: String, pageText: String) {
            send(context, Intent(ACTION_SHOW).putExtra(EXTRA_APP_NAME, appName).putExtra(EXTRA_PAGE_TEXT, pageText))
        }

        fun sendHideIntent(context: Context) = send(context, Intent(ACTION_HIDE))

        private fun send(context: Context, intent: Intent) {
            // setClass makes the intent explicit to this service. startService creates the service
            // if needed and then calls onStartCommand.
            context.startService(intent.setClass(context, FloatingBallService::class.java))
        }
    }

    private var ball: TextView? = null
    private var page = mapOf<String, String>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Missing extras become empty strings. A null intent or any other action falls through
            // and does nothing.
            ACTION_SHOW -> show(intent.getStringExtra(EXTRA_APP_NAME) ?: "", intent.getStringExtra(EXTRA_PAGE_TEXT) ?: "")
            ACTION_HIDE -> hide()
        }
        // If the process is killed, the system does not recreate the service, so the ball stays
        // gone until the next show.
        return START_NOT_STICKY
    }

    private fun show(name: String, text: String) {
        // The page is stored before the early return below, so after show("A","x") then
        // show("B","y") a tap sends B and y.
        page = mapOf(EXTRA_APP_NAME to name, EXTRA_PAGE_TEXT to text)
        // A second show while the ball is up only updates it.
        ball?.let { it.text = name; return }
        val view = TextView(this).apply {
            this.text = name
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(0x1E, 0x88, 0xE5))
            }
            // The tap sends whatever `page` holds at click time. With no sink set, the safe call
            // drops the tap.
            setOnClickListener { BillAccessibilityService.eventSink?.success(page) }
        }
        // From API 26, overlays must use TYPE_APPLICATION_OVERLAY. TYPE_PHONE is only for older
        // releases.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }
        // This converts 56 dp to pixels; at density 2.0 it gives 112, truncated by toInt.
        val size = (56 * resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and TRANSLUCENT keeps the
        // area outside the oval see-through.
        val params = WindowManager.LayoutParams(
            size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        // This is set only after addView returns, so if addView throws, `ball` stays null and the
        // next show tries again.
        ball = view
    }

    private fun hide() {
        // A second hide does nothing because `ball` is cleared.
        ball?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        ball = null
    }

    override fun onDestroy() {
        hide()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
