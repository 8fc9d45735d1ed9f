/*
 * Reads the total time from the first line of one file, then each method's signature, inclusive
 * time and call count from another, returning them as TimeData with no self times.
 */
package cpb

import scala.io.Source

import scala.collection.mutable.Map

/**
  * == Overview ==
  * Parses per-method time data and the total time
  *
  */

object TimeDataParser {

  def parse(perMethodFile : String, // per-method inclusive time, then #calls
            totalTimeFile : String) : TimeData = {

    val method2Time = Map[String, Long]()
    val method2Calls = Map[String, Long]()

    val totalSrc = Source.fromFile(totalTimeFile)
    val totalTime = totalSrc.getLines.next.toLong
    totalSrc.close()

    val src = Source.fromFile(perMethodFile)
    for (line <- src.getLines) {
      val endOfMethod = line.indexOf(')')

      // Assuming that the method signature ends with ')'
      val method = line.subSequence(0, endOfMethod+1).toString
      // Skips the ')' and one separator, so "f(int) 1200.5,3" yields time 1200 and 3 calls.
      val restOfLine = line.drop(endOfMethod + 2)
      val splitted = restOfLine.split(",")
      assert(splitted.length == 2, restOfLine + "\n"
        + line + " in " + perMethodFile)
      // Truncates a decimal time toward zero.
      val time : Long = splitted(0).toDouble.toLong
      val nbCalls = splitted(1).toLong

      // A repeated signature overwrites its earlier values.
      method2Time.put(method, time)
      method2Calls.put(method, nbCalls)
		}
    src.close()

    new TimeData(
			method2InclTime = method2Time,
			method2SelfTimeOpt = None,
			method2Calls,
			totalTime
		)
  }

}
