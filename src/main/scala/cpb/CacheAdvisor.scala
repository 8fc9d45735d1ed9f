/*
 * Replays a recorded call trace for one method through simulated caches and advises which cache
 * would pay off. readTrace groups the trace's calls by method. For the chosen method, the calls go
 * through a single-entry cache and a map-based cache, once over all calls and, unless the method
 * is marked static, once per target, with the per-target results merged by
 * CacheSimulationResults.add. Each result is printed, recommendCache ranks them, and one
 * comma-separated summary line is built for the method.
 */
package cpb

import scala.io._
import scala.collection.mutable.Map
import scala.collection.mutable.Set
import java.util.ArrayList
import scala.collection.JavaConverters._

object CacheAdvisor extends App {

  // Expects exactly two arguments: the trace file path and the method id to analyse.
  assert (args.length == 2)
  val traceFile = args(0)
  val methodId = args(1)

  val csvLines : StringBuilder = new StringBuilder()
  val methodToCalls = readTrace(traceFile)
  // Map keys are unique, so at most one entry matches methodId and the summary holds at most one
  // line.
  for ((method,calls) <- methodToCalls) {
    if (method == methodId) {
      // Each list in the map received a call when it was created, so index 0 exists; a first
      // target of "@target" marks the method as static and skips the per-instance simulations.
      val isStatic = (calls.asScala(0).target == "@target")
      val csvLine : ArrayList[String] = new ArrayList[String]()
      csvLine.add(methodId)
      // Keys stored here must match the exact strings recommendCache looks up.
      val simulationResults = Map.empty[String,CacheSimulationResults]          
      if (!isStatic) {
        val targetToCalls = Map.empty[String,ArrayList[Call]]
        for (call <- calls.asScala) {
          targetToCalls.getOrElseUpdate(call.target, new ArrayList[Call]()).add(call)
        }

        // Per-target results are summed into these accumulators, so hit rates cover all targets
        // together.
        val allSingleResult = new CacheSimulationResults(0,0,0,0)
        val allMultiResult = new CacheSimulationResults(0,0,0,0)
        for ((target, calls) <- targetToCalls) {
          val singleResults = simulateSingleElementCache(calls)
          allSingleResult.add(singleResults)
          val multiResults = simulateMultiElementCache(calls)
          allMultiResult.add(multiResults)
        }
        simulationResults.put("single, instance", allSingleResult)
        simulationResults.put("multi, instance", allMultiResult)

        println(" Single-element (per instance)?")
        println(allSingleResult)

        println(" Multi-element (per instance)?")
        println(allMultiResult)

        println(" Number of targets: " + targetToCalls.size)
        csvLine.add(allSingleResult.hitRate.toString)
        csvLine.add(allSingleResult.needInvalidation)
        csvLine.add(allMultiResult.hitRate.toString)
        csvLine.add(allMultiResult.size.toString)
        csvLine.add(allMultiResult.needInvalidation)
      } else {
        // Five placeholders keep a static method's row aligned with the five per-instance columns
        // of an instance method.
        csvLine.add("-")
        csvLine.add("-")
        csvLine.add("-")
        csvLine.add("-")
        csvLine.add("-")
      }

      println(" Single-element (global)?")    
      val singleResult = simulateSingleElementCache(calls)
      simulationResults.put("single, global", singleResult)
      println(singleResult)

      println(" Multi-element (global)?")      
      val multiResult = simulateMultiElementCache(calls)
      simulationResults.put("multi, global", multiResult)
      println(multiResult)

      println("\n==> Recommended cache: " + recommendCache(simulationResults))

      csvLine.add(singleResult.hitRate.toString)
      csvLine.add(singleResult.needInvalidation)
      csvLine.add(multiResult.hitRate.toString)
      csvLine.add(multiResult.size.toString)
      csvLine.add(multiResult.needInvalidation)
      csvLines.append(csvLine.asScala.mkString(", ") + "\n")
    }
  }

  println("\nComma-separated summary of the results:")
  println(csvLines.toString)

  def recommendCache(simulationResults: Map[String,CacheSimulationResults]) : String = {
    // Checks the four options in a fixed preference order and returns the first one whose hit rate
    // is at least 50. For example, single global at 40 and single instance at 60 gives "single,
    // instance".
    if (simulationResults.contains("single, global") && simulationResults("single, global").hitRate>=50)
      "single, global"
    else if (simulationResults.contains("single, instance") && simulationResults("single, instance").hitRate>=50)
      "single, instance"
    else if (simulationResults.contains("multi, global") && simulationResults("multi, global").hitRate>=50)
      "multi, global"
    else if (simulationResults.contains("multi, instance") && simulationResults("multi, instance").hitRate>=50)
      "multi, instance"
    else "none"
  }

  def readTrace(fileName: String): Map[String,ArrayList[Call]] = {
    val methodToCalls: Map[String, ArrayList[Call]] = Map.empty[String,ArrayList[Call]]
    val src = Source.fromFile(fileName)
    for (line <- src.getLines()) {
      // A line with fewer than four comma-separated fields throws here. The target is the part of
      // the input field before the first "--", so input a--b gives target a.
      val entries = line.split(",")
      val method = entries(0)
      val input = entries(2)
      val splittedInput = input.split("--")
      val output = entries(3)

      methodToCalls.getOrElseUpdate(method, new ArrayList[Call]()).add(new Call(splittedInput(0),input,output))
    }
    src.close()
    methodToCalls
  }

  class Call(val target: String, val allInput: String, val output: String)

  def simulateSingleElementCache(calls: ArrayList[Call]) : CacheSimulationResults = {
    var inputs: Set[String] = Set.empty[String]
    var lastInput: String = ""
    var lastOutput: String = ""
    var invalidation: Int = 0
    var misses: Int = 0
    var hits: Int = 0
    for (call <- calls.asScala) {
      inputs.add(call.allInput)

      // Only the most recent input/output pair is kept. A different input counts as a miss and
      // replaces the pair.
      if (lastInput == call.allInput) {
        if (lastOutput == call.output) {
          hits += 1
        } else {
          lastInput = call.allInput
          lastOutput = call.output
          // A repeated input with a changed output counts as an invalidation only, neither a hit
          // nor a miss, and the stored pair is refreshed.
          invalidation += 1
        }
      } else {
        lastInput = call.allInput
        lastOutput = call.output        
        misses +=1 
      }
    }
    assert (inputs.size > 0)
    // The reported size is the number of distinct inputs seen.
    new CacheSimulationResults(misses,hits,invalidation,inputs.size)
  }

  def simulateMultiElementCache(calls: ArrayList[Call]) : CacheSimulationResults = {
    val inputToOutput= Map.empty[String,String]
    var misses: Int = 0
    var hits: Int = 0
    var invalidation: Int = 0
    for (call <- calls.asScala) {
      inputToOutput.get(call.allInput) match {
        case Some(output) => 
          if (output == call.output) {
            hits += 1
          } else {
            // invalidation
            misses += 1
            invalidation += 1
            // Any stale output drops the whole map, and the new pair is not stored, so the next
            // call with that input misses again.
            inputToOutput.clear()
          }
        case None => 
          misses += 1
          inputToOutput.put(call.allInput,call.output)  
      }
    }
    // Size is the map's size after the last call, not its peak.
    new CacheSimulationResults(misses,hits,invalidation,inputToOutput.size)
  }

  class CacheSimulationResults(var misses: Integer, var hits: Integer, var invalidation: Integer, var size: Integer) {

    override def toString() : String = {
      "  Hit rate: " + hitRate + "  Invalidations: " + invalidation + "  Size: " + size
    }

    def add(r: CacheSimulationResults) = {
      misses = misses + r.misses
      hits = hits + r.hits
      invalidation = invalidation + r.invalidation
      // Counts add up, but size keeps the larger one: merging sizes 3 and 5 gives 5.
      size = Math.max(size,r.size)
    }

    /**
     * For example, 3 hits and 1 miss give round(300/4) = 75. With no hits and no misses, the
     * division yields NaN, which Math.round turns into 0.
     */
    def hitRate : Long = Math.round(hits*100.0/(hits.toDouble+misses.toDouble))

    def needInvalidation : String = if (invalidation > 0) "yes" else "no"
  }

}
