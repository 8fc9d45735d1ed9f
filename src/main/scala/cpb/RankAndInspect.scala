/*
 * Runs the ranking over the time, tuple, call graph and profile files and prints every ranked
 * report, either as one short line each or as full reports under a header. With thirteen
 * arguments, it then checks each top-level report's method against four files of known warnings.
 * For each report it prints a verdict and appends a letter and counts to the shared Summary
 * object. Summary is never reset here, so runs in one process add to the same builder and totals.
 */
package cpb

import java.util.Formatter

/**
 * This is for running the ranking algorithm and doing pseudo-manual inspection.
 */
object RankAndInspect extends App {
  // Nine arguments select short output, which skips inspection; thirteen add the four
  // known-warning files read at arguments nine to twelve.
  assert(args.size == 9 || args.size == 13)
  
  val programName = args(0)
  val timeFileName = args(1)
  val totalTimeFileName = args(2)
  val tuplesFileName = args(3)
  val callGraphFile = args(4)
  val profileFile = args(5)
  val minRelTime = args(6).toDouble
  val minHitRate = args(7).toDouble
  val cluster = args(8).toBoolean
  val shortOutput = args.size == 9
  
  val callGraphReader = new CallGraphReader(callGraphFile)
  val ranked = new Ranking(timeFileName, totalTimeFileName, tuplesFileName, callGraphReader,
      profileFile, minRelTime, minHitRate, cluster).ranking
  
  if (!shortOutput) {
    println("\n=========================\nRANKING:")
    println(ReportItem.reportHeader)
  }
  ranked foreach {
    r =>
      if (shortOutput) {
        println(r.toShortString)
      } else {
        println(r.toString())
      }
  }

  if (!shortOutput) {
    
    val knownTPtestedFile = args(9)
    val knownTPFile = args(10)
    val knownFPFile = args(11)
    val knownCachesFile = args(12)
    val knownTruePositivesTested = readKnownWarnings(knownTPtestedFile)
    val knownTruePositives = readKnownWarnings(knownTPFile)
    val knownFalsePositives = readKnownWarnings(knownFPFile)
    val knownCaches = readKnownWarnings(knownCachesFile)

    println("\n=========================\nPSEUDO-MANUAL INSPECTION OF RANKING:")

    Summary.summary.append(new Formatter().format("%-40s", programName + ":").toString())
    
    // Sub-reports are skipped, so each summary row holds one letter per top-level report, in
    // ranked order.
    ranked filter (!_.subReport) foreach {
      r =>
          val tpTestedOpt = knownTruePositivesTested.find { tp => tp.method == r.method }
          val tpOpt = knownTruePositives.find { tp => tp.method == r.method }
          val fpOpt = knownFalsePositives.find { fp => fp.method == r.method }
          val isCacheOpt = knownCaches.find { kc => kc.method == r.method }
          
          // The assert lets a method appear in at most one file, so the else-if chain never has to
          // choose. For example, a method listed as both true and false positive fails with
          // "appears in 2 groups!".
          var nbGroups = 0
          if (tpTestedOpt.isDefined) nbGroups += 1
          if (tpOpt.isDefined) nbGroups += 1
          if (fpOpt.isDefined) nbGroups += 1
          if (isCacheOpt.isDefined) nbGroups += 1
          
          assert(nbGroups < 2, r + " appears in " + nbGroups + " groups!")
    
          if (!tpTestedOpt.isDefined && !tpOpt.isDefined && !fpOpt.isDefined && 
              !isCacheOpt.isDefined) {
            println(r + "\n --> Not yet inspected")
            // The letters are: ? not inspected, T tested true positive, t true positive, F false
            // positive and f known cache; only T and t have their own counters.
            Summary.summary.append("?")
            Summary.totalOthers += 1
          } else if (tpTestedOpt.isDefined) {
            println(r + "\n --> Tested true positive   " + tpTestedOpt.get.comment)
            Summary.summary.append("T")
            Summary.totalTestedTPs += 1
          } else if (tpOpt.isDefined) {
            println(r + "\n --> True positive   " + tpOpt.get.comment)
            Summary.summary.append("t")
            Summary.totalTPs += 1
        
          } else if (fpOpt.isDefined) {
            println(r + "\n --> False positive   " + fpOpt.get.comment)
            Summary.summary.append("F")
            Summary.totalOthers += 1
          } else if (isCacheOpt.isDefined) {
            println(r + "\n --> Known existing cache   " + isCacheOpt.get.comment)
            Summary.summary.append("f")
            Summary.totalOthers += 1
          }
    }
    
    // This ends the program's row, which began with its name padded to 40 characters.
    Summary.summary.append("\n")
  }

  /*
   * Read known warnings from file. A known warning is a method with a possible
   * comment after @@@.
   */
  class KnownWarning(val method: String, val comment: String)
  /**
   * Each line is a method, optionally followed by "@@@" and a comment. A line with a trailing
   * "@@@" or no "@@@" gets an empty comment, and two or more separators fail the assert.
   * KnownWarning keeps reference equality, so duplicate lines stay as separate entries.
   */
  private def readKnownWarnings(fileName: String): scala.collection.mutable.Set[KnownWarning] = {
    val result = scala.collection.mutable.Set[KnownWarning]()
    val src = scala.io.Source.fromFile(fileName)
    for (
      line <- src.getLines()
    ) {
      val splitted = line.split("@@@")
      assert(splitted.size == 1 || splitted.size == 2, line + " in " + fileName)
      val msg = if (splitted.size == 1) "" else splitted(1)
      result.add(new KnownWarning(splitted(0), msg))
    }
    src.close()
    result
  }
}

/**
 * This holds the letter rows and totals that inspection runs add to.
 */
object Summary {
  var summary = new StringBuilder()
  var totalTestedTPs = 0
  var totalTPs = 0
  var totalOthers = 0
}
