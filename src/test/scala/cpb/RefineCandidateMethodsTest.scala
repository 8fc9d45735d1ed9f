/*
 * Checks RefineCandidateMethods and the two parsers it reads, on sample and hand-written files. It
 * covers the tuple file, laid out by class, method and input tuple, and the depth file keyed by
 * method.
 */
package cpb

import org.junit.Assert._
import org.junit.Test

import Cli._

class RefineCandidateMethodsTest {

  @Test def refineWritesCandidatesHitRatesAndFinalTuples(): Unit = {
    val finalTuples = write("final-tuples.txt", "earlier")
    val (hitRates, nextRound) = (tmp("hit-rates.txt"), tmp("next-round.txt"))
    RefineCandidateMethods.main(Array("2", "0.96", samples + "tuples.txt", samples + "depths.csv",
      finalTuples, hitRates, nextRound))

    // Methods at 0.96 or above go to the next round. Token and perimeter are appended with their
    // tuples after the existing "earlier" line, and parse, at 0.95, lands in neither file.
    assertEquals(Set("demo.Shapes:area(demo.Shape)", "demo.MathUtil:square(int)"), read(nextRound).toSet)
    assertEquals(Set(
      "demo.Parser:token(java.lang.String,int)@@@0.0",
      "demo.Parser:parse(java.lang.String)@@@0.95",
      "demo.Shapes:area(demo.Shape)@@@0.96",
      "demo.Shapes:perimeter(demo.Shape)@@@0.9",
      "demo.MathUtil:square(int)@@@0.98"), read(hitRates).toSet)
    assertEquals(List(
      "earlier",
      "demo.Parser",
      " int token(java.lang.String,int) 4",
      "  p1 1,a,0 1",
      "  p1 2,b,1 1",
      "  p2 3,c,2 1",
      "  p2 4,d,3 1",
      "demo.Shapes",
      " double perimeter(demo.Shape) 20",
      "  @target 8.0,s1 10",
      "  @target 6.0,s2 10"), read(finalTuples))
  }

  @Test def cacheDataFromTuples(): Unit = {
    val data = TuplesParser.readCacheData(write("tuples.txt",
      "a.C", " int m(int) 6", "  t 1,5 4", "  t 2,6 2", " int n(int) 2", "  t 1,5 1", "  t 2,5 1",
      " int m(int) 2", "  t 3,7 2"))
    // m's second entry adds its tuple to the first.
    val m = data("a.C:m(int)")
    // The counts 4, 2 and 2 sum to 8 over 3 distinct tuples, which gives 5/8 and a capacity of 3.
    assertEquals(5.0 / 8, m.hitRate, 1e-9)
    assertEquals(3, m.cacheCapacity)
    assertFalse(m.needsInvalidation)
    // n's input "t 5" gives two outputs.
    assertTrue(data("a.C:n(int)").needsInvalidation)
  }

  @Test def depthFileMethodFieldMayBeQuoted(): Unit = {
    // The leading return type is dropped from each method field.
    val depths = DepthsParser.readDepthFile(write("depths.csv", "\"int:a.C:m(int,int)\",3", "void:a.C:n(),1"))
    assertEquals(Map[String, Integer]("a.C:m(int,int)" -> 3, "a.C:n()" -> 1), depths.toMap)
  }
}
