// Stand-in of the host's part of the Expo modules runtime: creates the modules that
// expo-module.config.json lists, as autolinking does, calls their functions, delivers their events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import org.json.JSONObject

class ModuleHost(
  context: Context?,
  currentActivity: () -> Activity?,
  onEvent: (name: String, body: Map<String, Any?>?) -> Unit
) {
  val modules: Map<String, ModuleDefinitionBuilder>

  init {
    val classNames = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val activityProvider = object : ActivityProvider {
      override val currentActivity get() = currentActivity()
    }
    modules = (0 until classNames.length()).associate { i ->
      val module = Class.forName(classNames.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(context, activityProvider, onEvent)
      module.definition().let { it.name to it }
    }
  }

  /** Calls a function as JavaScript does: success with the value it resolves, failure when it throws. */
  fun call(module: String, function: String, vararg args: Any?): Result<Any?> {
    var resolved: Any? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        resolved = value.takeUnless { it == Unit }
      }
    }
    return runCatching {
      modules.getValue(module).functions.getValue(function)(args.toList(), promise)
      resolved
    }
  }
}
