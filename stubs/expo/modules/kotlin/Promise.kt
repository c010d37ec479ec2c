// Stand-in of the Expo modules runtime's promise: only the member that this project's modules call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
