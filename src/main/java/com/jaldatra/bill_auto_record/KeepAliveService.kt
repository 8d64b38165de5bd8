/*
 * Keeps the app's process alive as a foreground service with an ongoing low-priority notification.
 * START_STICKY asks the system to restart it after a kill. Every start command makes sure the
 * channel exists, then posts the notification and stays in the foreground.
 */
package com.jaldatra.bill_auto_record

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// 保活服务：以前台服务常驻，被杀后由系统重启
class KeepAliveService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = "bill_auto_record_service"
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // After a boot nothing else has made the channel yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "自动记账服务", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentTitle("自动记账服务")
            .setContentText("保活服务运行中")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // The fixed id means repeated starts replace the same notification rather than adding new
        // ones.
        startForeground(1002, notification)
        // A sticky restart arrives with a null intent, which is fine because the intent is never
        // read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
