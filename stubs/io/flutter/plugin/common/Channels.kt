// Stand-in for Flutter's embedding, which no registry serves here.
package io.flutter.plugin.common

import android.util.Log

interface BinaryMessenger

class MethodChannel(val messenger: BinaryMessenger, val name: String)

class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        // The Dart side listens at once and logs each event.
        handler?.onListen(null, object : EventSink {
            override fun success(event: Any?) {
                Log.i("Flutter", "$name: $event")
            }
        })
    }
}
