// Stand-in for Flutter's FlutterEngine: holds the DartExecutor whose messenger carries the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
