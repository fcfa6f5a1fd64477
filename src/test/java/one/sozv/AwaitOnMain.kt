package one.sozv

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; after 20 s fails, naming [what] and what [seen] gives. */
fun awaitOnMain(what: String, seen: () -> Any? = { null }, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 20_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" + (seen()?.let { ": $it" } ?: "") }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(10)
  }
}
