package cpb

import java.io.PrintWriter
import java.util.ArrayList

import scala.collection.mutable
import scala.collection.JavaConversions.asScalaBuffer

/**
 * This program takes the list of cached methods with their cache data and filters those
 * methods according to the depth to which they have been explored so far and the minimum
 * hit rate a method must have.
 *
 * It writes the methods explored at the last round's depth that have potential cache hits
 * and reach the minimum hit rate to a file, as candidates for the next round.
 *
 * It also writes the hit rates to a file and the entries for the fully explored methods
 * to a new file.
 */

object RefineCandidateMethods extends App {

  // Arguments in order: last round's depth, minimum hit rate, tuples file, depth file, final
  // tuples file, hit rates file, next round methods file.
  assert (args.length == 7)

  val lastRoundsDepth = args(0).toInt

  val minHitRate = args(1).toDouble

  val tuplesFileName = args(2)

  val depthFileName = args(3)

  val finalTuplesFileName = args(4)

  val hitRatesFileName = args(5)

  val nextRoundMethodsFileName = args(6)

  val method2CacheData : mutable.Map[String, CacheData] = TuplesParser.readCacheData(tuplesFileName)

  val method2Depth : mutable.Map[String, Integer]= DepthsParser.readDepthFile(depthFileName)

  val fullyExploredMethods = new ArrayList[String]()

  val nextRoundMethodsWriter = new PrintWriter(nextRoundMethodsFileName)

  val hitRatesWriter = new PrintWriter(hitRatesFileName)

  // Only methods present in the cache data are considered, so methods listed only in the depth
  // file produce no output.
  for((method, cacheData) <- method2CacheData) {

    method2Depth.get(method) match {
      case Some(exploredDepthOfMethod) =>

        // Check if method has already been fully explored. A method will not be explored
        // at a depth of 0, so we check current depth > 0.
        if (exploredDepthOfMethod > 0 && exploredDepthOfMethod < lastRoundsDepth) {
          println("Method has been fully explored: " + method + " (hit rate: " + cacheData.hitRate + ")")
          fullyExploredMethods.add(method)
        }

        // Candidates must be at exactly the last round's depth. The hit rate bound is inclusive,
        // so a minimum of 0.5 keeps a rate of 0.5.
        if(cacheData.potentialCacheHits > 0 && exploredDepthOfMethod == lastRoundsDepth && cacheData.hitRate >= minHitRate) {
          println("Keeping method for next round: " + method + " (hit rate: " + cacheData.hitRate + ")")

          // Extract as candidate for next round
          nextRoundMethodsWriter.println(method)
        }

        // Write the hit rate of every method that has a known depth
        hitRatesWriter.println(method + "@@@" + cacheData.hitRate)

      // Methods without a depth get no hit rate line and are never candidates.
      case None =>
        println("Warning: Didn't find " + method + " in tuples file")
    }
  }

  // Closing flushes both files before extraction.
  nextRoundMethodsWriter.close()
  hitRatesWriter.close()

  TuplesParser.extractTuples(tuplesFileName, finalTuplesFileName, asScalaBuffer(fullyExploredMethods))
}
