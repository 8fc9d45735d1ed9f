/*
 * Checks the time tools on the sample profile: the converter that writes per-method and total-time
 * files, the parser's self times, and the summary and filter that read the converted files.
 */
package cpb

import org.junit.Assert._
import org.junit.Test

import Cli._

class TimeToolsTest {

  /**
   * Each per-method line is method, inclusive time and calls; the total file holds one number,
   * here equal to run's time.
   */
  @Test def converterWritesMainThreadsMethodsAndTotal(): Unit = {
    val (perMethod, total) = timeFiles()
    assertEquals(Set(
      "demo.App:run(),2000000,1",
      "demo.Parser:parse(java.lang.String),1000000,40",
      "demo.Parser:token(java.lang.String,int),700000,400",
      "demo.Shapes:area(demo.Shape),360000,50",
      "demo.MathUtil:square(int),150000,100",
      "demo.Shapes:perimeter(demo.Shape),100000,20",
      "demo.MathUtil:<clinit>(),50000,1"), read(perMethod).toSet)
    assertEquals(List("2000000"), read(total))
  }

  @Test def selfTimesComeFromSelfTimeRowsAndLeaves(): Unit = {
    val selfTimes = JVisualVMParser.parseJVMFile(samples + "profile.csv").method2SelfTimeOpt.get
    // Leaves: token before a shallower row, area before a Self time row, square before a sibling
    // and <clinit> as main's last row.
    assertEquals(Map(
      "demo.App:run()" -> 340000L,
      "demo.Parser:parse(java.lang.String)" -> 300000L,
      "demo.Parser:token(java.lang.String,int)" -> 700000L,
      "demo.Shapes:area(demo.Shape)" -> 360000L,
      "demo.MathUtil:square(int)" -> 150000L,
      "demo.Shapes:perimeter(demo.Shape)" -> 100000L,
      "demo.MathUtil:<clinit>()" -> 50000L), selfTimes.toMap)
  }

  /**
   * Times are divided by 1000 into ms, and percentages are of the total, e.g. 150000 / 2000000 =
   * 7.5%. Rows sort by time, largest first.
   */
  @Test def summaryPrintsMethodsByInclusiveTime(): Unit = {
    val (perMethod, total) = timeFiles()
    assertEquals(List(
      "demo.App:run() -- 2000.0 ms -- 100% -- 1",
      "demo.Parser:parse(java.lang.String) -- 1000.0 ms -- 50% -- 40",
      "demo.Parser:token(java.lang.String,int) -- 700.0 ms -- 35% -- 400",
      "demo.Shapes:area(demo.Shape) -- 360.0 ms -- 18% -- 50",
      "demo.MathUtil:square(int) -- 150.0 ms -- 7.5% -- 100",
      "demo.Shapes:perimeter(demo.Shape) -- 100.0 ms -- 5% -- 20",
      "demo.MathUtil:<clinit>() -- 50.0 ms -- 2.5% -- 1",
      "Total time: 2000.0 ms"), run(TimeSummary.main, perMethod, total))
  }

  @Test def filterKeepsMethodsPassingAllThresholds(): Unit = {
    val (perMethod, total) = timeFiles()
    // Area passes with 360000 / 50 = 7200 ≥ 2000, 0.18 ≥ 0.06 and 50 ≥ 10. Square's average of
    // 1500 and <clinit>'s single call keep those two out as well.
    val out = tmp("filtered.txt")
    // Dropped: run by calls, token by average time, perimeter by relative time.
    FilterMethodsByTime.main(Array(perMethod, total, out, "2000", "0.06", "10"))
    assertEquals(Set("demo.Parser:parse(java.lang.String)", "demo.Shapes:area(demo.Shape)"), read(out).toSet)
  }
}
