package expo.modules.exitinfo

import java.io.File

/** Prints the crashing thread's backtrace of each tombstone file named on the command line. */
fun main(args: Array<String>) {
  for (path in args) {
    val parsed = Tombstone.parse(File(path).readBytes())
    if (parsed == null) {
      println("$path: not a readable tombstone")
    } else {
      println("$path: ${parsed.signalName}")
      print(parsed.text)
    }
  }
}
