/*
 * Runs RankAndInspect end to end on the sample files and checks four things: its ranked method
 * list, its clustering by call graph, its verdicts from the inspection lists, and the Summary
 * totals it leaves behind. Each run first rebuilds the per-method file, the total-time file and a
 * serialized call graph in temporary files.
 */
package cpb

import org.junit.Assert._
import org.junit.Test

import Cli._

class RankAndInspectTest {

  /**
   * The optional trailing lists are tested true positives, true positives, false positives and
   * known caches, matching the order of the verdicts they produce.
   */
  private def rank(minHitRate: String, cluster: String, lists: String*): List[String] = {
    val (perMethod, total) = timeFiles()
    val callGraph = tmp("callgraph.ser")
    callsets.CallGraph.main(Array(samples + "edges.txt", callGraph))
    run(RankAndInspect.main, Seq("demo", perMethod, total, samples + "tuples.txt", callGraph,
      samples + "profile.csv", "0.05", minHitRate, cluster) ++ lists: _*)
  }

  @Test def shortRankingBySavedTimeAndClustered(): Unit = {
    assertEquals(List(
      "demo.Parser:parse(java.lang.String)",
      "demo.Shapes:area(demo.Shape)",
      "demo.MathUtil:square(int)",
      "demo.Shapes:perimeter(demo.Shape)"), rank("0.5", "false"))
    // With clustering on, a method joined to an earlier one prints right after it with a "_____"
    // prefix, so square moves up under parse.
    assertEquals(List(
      "Grouped 4 methods into 2 clusters (plus individual methods)",
      "demo.Parser:parse(java.lang.String)",
      "_____demo.MathUtil:square(int)",
      "demo.Shapes:area(demo.Shape)",
      "_____demo.Shapes:perimeter(demo.Shape)"), rank("0.5", "true"))
  }

  @Test def fullRankingWithInspectionAndSummary(): Unit = {
    // Summary is shared mutable state, so it is reset here to make the totals and the summary line
    // count this run alone.
    Summary.summary = new StringBuilder()
    Summary.totalTestedTPs = 0; Summary.totalTPs = 0; Summary.totalOthers = 0
    val out = rank("0", "false", Seq("tp-tested.txt", "tp.txt", "fp.txt", "known-caches.txt").map(samples + _): _*)

    assertEquals(ReportItem.reportHeader, out(3))
    val area = "demo.Shapes:area(demo.Shape)@@@360@@@18@@@50@@@48@@@96@@@2@@@345.6@@@true@@@4@@@2"
    assertEquals(area, out(5))
    val verdicts = out.filter(_.startsWith(" --> "))
    assertEquals(List(" --> Tested true positive   memoized, tests pass", " --> True positive   same shape measured again",
      " --> False positive   cheaper than a lookup", " --> Known existing cache   ", " --> Not yet inspected"), verdicts)
    assertEquals(area, out(out.indexOf(" --> True positive   same shape measured again") - 1))

    // The summary has one letter per verdict in print order: T tested, t true, F false positive, f
    // known cache, ? not inspected. The totals are 1 tested, 1 true, and the remaining 3 as
    // others.
    assertEquals("demo:" + " " * 35 + "TtFf?\n", Summary.summary.toString)
    assertEquals((1, 1, 3), (Summary.totalTestedTPs, Summary.totalTPs, Summary.totalOthers))
  }

  /**
   * m1 and m2 share class a.A and meet through a.B:x, so they form one cluster; a.C:y has no
   * same-class partner and is left out.
   */
  @Test def clustersJoinSameClassMethodsReachedThroughOthers(): Unit = {
    val callGraph = tmp("callgraph.ser")
    callsets.CallGraph.main(Array(write("edges.txt", "a.A:m1() a.B:x()", "a.B:x() a.A:m2()", "a.B:x() a.C:y()"), callGraph))
    val clusters = new CallGraphReader(callGraph).callerCalleeClusters(List("a.A:m1()", "a.A:m2()", "a.C:y()"))
    assertEquals(Set(Set("a.A:m1()", "a.A:m2()")), clusters.map(_.toSet).toSet)
  }

  /**
   * A false-positive line with two @@@ separators ends in an AssertionError.
   */
  @Test(expected = classOf[AssertionError])
  def knownWarningWithTwoSeparatorsFails(): Unit = {
    val fp = write("fp.txt", "demo.MathUtil:square(int)@@@cheap@@@again")
    rank("0", "false", samples + "tp-tested.txt", samples + "tp.txt", fp, samples + "known-caches.txt")
  }
}
