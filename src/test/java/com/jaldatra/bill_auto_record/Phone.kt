package com.jaldatra.bill_auto_record

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The README's start command: the app on a phone, its log on standard output. */
@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        Robolectric.buildActivity(MainActivity::class.java).setup()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.setupService(BillAccessibilityService::class.java)
    }
}
