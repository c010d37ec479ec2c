// Stand-in of the Expo modules runtime's definition DSL: only what this project's modules use.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionBuilder {
  var name = ""

  /** A function's body, called with the JavaScript arguments and the promise that it settles. */
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** The events that JavaScript may listen to: the stand-in's host gets every event. */
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  /** A body that takes the Promise settles it itself; another's return value resolves it. */
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args, promise ->
      if (promise is P0) body(promise) else promise.resolve(body(args[0] as P0))
    }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
