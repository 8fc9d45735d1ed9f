/*
 * Checks CacheAdvisor both through its printed report and by calling its simulation and
 * recommendation methods directly. The report tests run main on the sample trace and compare the
 * printed lines. The other tests build Call lists or result maps by hand. Together they fix the
 * four cache kinds, their hit rates and invalidation counts, and the fixed order in which a kind
 * is recommended.
 */
package cpb

import java.util.ArrayList

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

import Cli._
import CacheAdvisor.{Call, CacheSimulationResults}

class CacheAdvisorTest {

  /**
   * Parse is an instance method, and single, instance wins at 60 because single, global reaches
   * only 0. The last line repeats all results as comma-separated values.
   */
  @Test def advisesInstanceAndStaticMethods(): Unit = {
    assertEquals(List(
      " Single-element (per instance)?", "  Hit rate: 60  Invalidations: 1  Size: 1",
      " Multi-element (per instance)?", "  Hit rate: 50  Invalidations: 1  Size: 1",
      " Number of targets: 2",
      " Single-element (global)?", "  Hit rate: 0  Invalidations: 1  Size: 2",
      " Multi-element (global)?", "  Hit rate: 50  Invalidations: 1  Size: 0",
      "", "==> Recommended cache: single, instance",
      "", "Comma-separated summary of the results:",
      "demo.Parser:parse(java.lang.String), 60, yes, 50, 1, yes, 0, yes, 50, 0, yes"),
      run(CacheAdvisor.main, samples + "trace.csv", "demo.Parser:parse(java.lang.String)"))

    // A static method gets no per-instance simulation, so its five instance columns in the summary
    // print as dashes.
    val static = run(CacheAdvisor.main, samples + "trace.csv", "demo.MathUtil:square(int)")
    assertFalse(static.exists(_.contains("per instance")))
    assertTrue(static.contains("==> Recommended cache: multi, global"))
    assertTrue(static.contains("demo.MathUtil:square(int), -, -, -, -, -, 25, no, 50, 2, no"))
  }

  @Test def invalidationsAreCountedPerCacheKind(): Unit = {
    val calls = new ArrayList[Call]()
    for ((input, output) <- List("a" -> "1", "a" -> "1", "a" -> "2")) calls.add(new Call("t", input, output))
    // Single element: a changed output is an invalidation, not a miss.
    assertEquals("  Hit rate: 50  Invalidations: 1  Size: 1", CacheAdvisor.simulateSingleElementCache(calls).toString)
    // Multi element: it is a miss too, and empties the cache.
    assertEquals("  Hit rate: 33  Invalidations: 1  Size: 0", CacheAdvisor.simulateMultiElementCache(calls).toString)
  }

  @Test def recommendationPrefersSingleThenGlobal(): Unit = {
    def results(hitRates: (String, Int)*) =
      // Kinds that are not passed are missing from the map rather than present at zero.
      mutable.Map(hitRates.map { case (kind, rate) => kind -> new CacheSimulationResults(100 - rate, rate, 0, 1) }: _*)
    val all = Seq("multi, instance", "multi, global", "single, instance", "single, global")
    // The preference order is single global, single instance, multi global, multi instance, and a
    // kind needs 50 to qualify. With every kind at 49 the answer is none, and multi, instance at
    // 90 still loses to multi, global at 50.
    assertEquals("single, global", CacheAdvisor.recommendCache(results(all.map(_ -> 50): _*)))
    assertEquals("single, instance", CacheAdvisor.recommendCache(results("single, global" -> 49, "single, instance" -> 50, "multi, global" -> 50)))
    assertEquals("multi, global", CacheAdvisor.recommendCache(results("multi, instance" -> 90, "multi, global" -> 50, "single, global" -> 10)))
    assertEquals("multi, instance", CacheAdvisor.recommendCache(results("multi, instance" -> 50, "multi, global" -> 49)))
    assertEquals("none", CacheAdvisor.recommendCache(results(all.map(_ -> 49): _*)))
  }
}
