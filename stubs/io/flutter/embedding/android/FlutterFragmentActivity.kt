// Stand-in for the Flutter embedding (an engine, not served by any registry here): a FragmentActivity
// that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine. No Dart runs.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    /** The engine whose messenger the Dart side (the start, the tests) talks through. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
