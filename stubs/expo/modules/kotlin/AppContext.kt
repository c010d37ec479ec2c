// Stand-in of the Expo modules runtime's app context: what the host hands to each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
  /** Delivers an event that the module sends to the host. */
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit
)
