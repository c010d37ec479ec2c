// Stand-in of the Expo modules runtime (a host program that needs React Native's native runtime):
// only the members that this project's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Given by the host before it asks for the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)
}
