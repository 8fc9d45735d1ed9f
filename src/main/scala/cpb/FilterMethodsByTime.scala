package cpb

import java.io.PrintWriter

/** Writes all methods that take at least a specified amount of time in avg. executions.
  *
  * args: [inFileIdPerMethods, inFileTime, outFile, minAvgTime, minRelativeTime, minExecutions]
  */
object FilterMethodsByTime extends App {
  assert(args.length == 6)

  val perMethodsFile = args(0)
  val totalTimeFile = args(1)
  val outputFile = args(2)
  val minAvgTime: Long = args(3).toLong
  val minRelTime: Double = args(4).toDouble
  val minCalls: Long = args(5).toLong

  val timeData = TimeDataParser.parse(perMethodsFile, totalTimeFile)

  val filteredMethodsWriter = new PrintWriter(outputFile)

  for ((method, calls) <- timeData.method2Calls) {
    val absTime = timeData.method2InclTime(method)
    // Doubles avoid integer truncation; zero calls gives a non-finite average.
    val avgTime: Double = absTime.toDouble / calls.toDouble
    // A fraction, not a percent: 50 of a 200 total gives 0.25.
    val relTime: Double = absTime.toDouble / timeData.totalTime.toDouble
    // A method is written only when all three thresholds hold.
    if (calls >= minCalls && avgTime >= minAvgTime && relTime >= minRelTime)
      filteredMethodsWriter.println(method)
  }

  filteredMethodsWriter.close()
}
