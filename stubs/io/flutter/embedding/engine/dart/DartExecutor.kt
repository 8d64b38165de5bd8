// Stand-in for Flutter's embedding, which no registry serves here.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
}
