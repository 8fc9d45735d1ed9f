package cpb

import java.text.DecimalFormat
import scala.collection.mutable.Map

/**
  * == Overview ==
  * Prints the inclusive time spent in each method, sorted
  * by inclusive time.
  *
  * == Input ==
  * The input files are already aggregated, i.e. there is one line per method.
  *
  */

object TimeSummary extends App {
  val format = new DecimalFormat("###.##")
  // Expects exactly two arguments: per-method file first, then total-time file.
  assert(args.size == 2)
  val perMethodTmpFile = args(0)
  val totalTimeTmpFile = args(1)

  val timeData = TimeDataParser.parse(perMethodTmpFile, totalTimeTmpFile)


  val method2RelTime = Map[String,Double]()

  for ((m,t) <- timeData.method2InclTime) {
    // Fraction of total time; a zero total yields Infinity or NaN.
    method2RelTime.put(m, t.toDouble / timeData.totalTime.toDouble)
  }

  val method2AvgTime = Map[String,Double]()

  // Print sorted by inclusive time
  for (pair <- method2RelTime.toList.sortWith(_._2 > _._2)) {
    val method = pair._1
    val relTime = pair._2
    val absTime = timeData.method2InclTime(method)
    val nbCalls = timeData.method2Calls(method)
    // A relative time of 0.1234 prints as "12.34%".
    println(method + " -- " + (absTime/1000.0) + " ms" + " -- " + format.format(relTime * 100.0) + "% -- " + nbCalls)
    method2AvgTime.put(method, absTime.toDouble / nbCalls)
  }

  println("Total time: " + (timeData.totalTime / 1000.0) + " ms")
}
