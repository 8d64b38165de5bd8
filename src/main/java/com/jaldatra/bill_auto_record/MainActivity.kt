/*
 * Hands the Flutter channels to BillAccessibilityService through its static fields when the engine
 * is configured. The method channel is replaced on each configuration. The event sink lives only
 * between onListen and onCancel.
 */
package com.jaldatra.bill_auto_record

import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first so the engine is set up before the channels are attached to its
        // messenger.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        BillAccessibilityService.methodChannel =
            MethodChannel(messenger, "com.jaldatra.bill_auto_record/method")
        EventChannel(messenger, "com.jaldatra.bill_auto_record/event").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // While Dart listens, taps on the floating ball reach Flutter through this
                    // sink.
                    BillAccessibilityService.eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    // Once the sink is cleared, taps send nothing until Dart listens again.
                    BillAccessibilityService.eventSink = null
                }
            }
        )
        Log.i("MainActivity", "Flutter 通道已配置")
    }
}
