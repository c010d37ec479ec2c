// Stand-in of the Expo modules runtime's exceptions: only the one that this project's modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class MissingActivity : IllegalStateException("The current activity is no longer available")
}
