package cpb

import java.io._
import scala.collection.JavaConversions._

/**
 * Converts timing information from the format produced by JvisualVM to a per-method
 * file (method, inclusive time, number of calls) and a total time file.
 */
object TimeDataJVisualVMConverter extends App {

  // Arguments: profiler file, per-method output, total time output.
  assert(args.length == 3)

  val timeData = JVisualVMParser.parseJVMFile(args(0))

  val perMethodTimeWriter = new PrintWriter(args(1))

  for((method, nbCalls) <- timeData.method2Calls) {
    val timeInMethod = timeData.method2InclTime(method)

    // One line per method: method, inclusive time, calls.
    perMethodTimeWriter.println(method+","+timeInMethod+","+nbCalls)
  }
  perMethodTimeWriter.close()

  val totalTimeWriter = new PrintWriter(args(2))
  // No newline, so the file holds only the total.
  totalTimeWriter.print(timeData.totalTime)
  totalTimeWriter.close()
}
