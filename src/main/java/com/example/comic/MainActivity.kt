/*
 * Once Flutter configures the engine and the superclass has done its setup, this hands the
 * engine's binary messenger to MihonHost, LegadoHost and OcrHost, and the first two also receive
 * this activity.
 */
package com.example.comic

import com.example.comic.legado.LegadoHost
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** 宿主入口：把三个方法通道挂到 Flutter 引擎上。 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MihonHost.register(this, messenger)
        LegadoHost.register(this, messenger)
        OcrHost.register(messenger)
    }
}
