/*
 * Builds a ranked report of methods that might be worth caching, from time data, a profiler export
 * and per-method cache tuples. `ranking` scores each method with cache data by its inclusive time
 * times its hit rate and sorts the scores in descending order. It then drops rows below the
 * relative-time or hit-rate thresholds and, when `cluster` is set, groups related methods through
 * `callGraphReader`. `ReportItem` holds one row and renders it as an "@@@"-separated line matching
 * `ReportItem.reportHeader`.
 */
package cpb

import java.text.DecimalFormat
import scala.collection.mutable

class Ranking(val timeFileName: String, val totalTimeFileName: String, val tuplesFileName: String,
              callGraphReader: CallGraphReader, profileFileName: String, minRelTime: Double,
              minHitRate: Double, cluster: Boolean) {
  /**
   * The result lists methods in descending order of potentially saved time, or as clustered groups
   * when `cluster` is set.
   */
  def ranking: Iterable[ReportItem] = {
    val result = new java.util.ArrayList[ReportItem]()
    val timeData: TimeData = TimeDataParser.parse(timeFileName, totalTimeFileName)
    val fullTimeData: TimeData = JVisualVMParser.parseJVMFile(profileFileName)

    val method2InclCPUTimeRank = rankByInclCPUTime(timeData)
    val method2SelfCPUTimeRank = rankBySelfCPUTime(fullTimeData)

    val method2CacheData = TuplesParser.readCacheData(tuplesFileName)

    val method2Saved = mutable.Map[String, Double]()

    for ((method, cacheData) <- method2CacheData) {
      timeData.method2InclTime.get(method) match {
        // Potentially saved time is hit rate times inclusive time, so a hit rate of 0.5 on 800
        // time units scores 400.
        case Some(absTime) => method2Saved.put(method, cacheData.hitRate * absTime)
        // A method without an inclusive time gets no score, so it never appears in the report.
        case None => println("XX couldn't find abs time for " + method)
      }
    }
    val sortedMethods = method2Saved.keys.toList.sortWith((m1, m2) => method2Saved(m1) > method2Saved(m2))

    for (m <- sortedMethods) {
      val cacheData = method2CacheData(m)
      val absTime = timeData.method2InclTime(m)
      val relTime = absTime.toDouble / timeData.totalTime.toDouble

      // `indexOf` returns -1 for a method absent from the ranking, so a rank of 0 means "not
      // ranked" and real ranks start at 1.
      val inclCPURank = method2InclCPUTimeRank.indexOf(m) + 1
      val selfCPURank = method2SelfCPUTimeRank.indexOf(m) + 1

      result.add(
        new ReportItem(m, absTime, relTime, cacheData.calls, cacheData.potentialCacheHits,
          cacheData.hitRate, cacheData.cacheCapacity, method2Saved(m), cacheData.needsInvalidation,
          inclCPURank, selfCPURank))
    }

    val filteredResult = filter(result)
    if (!cluster) {
      import scala.collection.JavaConverters._
      filteredResult.asScala
    } else {
      val clusteredSortedResult = clusterAndSort(filteredResult, method2Saved)
      import scala.collection.JavaConverters._
      clusteredSortedResult.asScala
    }
  }

  def filter(unfiltered: java.util.ArrayList[ReportItem]) = {
    val filtered = new java.util.ArrayList[ReportItem]()
    import scala.collection.JavaConverters._
    for (r <- unfiltered.asScala) {
      // Both thresholds are inclusive, so a row must meet each minimum to be kept.
      if (r.relTime >= minRelTime && r.hitRate >= minHitRate) {
        filtered.add(r)
      }
    }
    filtered
  }

  def clusterAndSort(unclustered: java.util.ArrayList[ReportItem], method2Saved: mutable.Map[String, Double]) = {
    import scala.collection.JavaConverters._
    val clusters = callGraphReader.callerCalleeClusters(unclustered.asScala.map(r => r.method))
    val firstReportedToSubReports = mutable.Map[ReportItem, java.util.ArrayList[ReportItem]]()
    for (r <- unclustered.asScala) {
      // Within a cluster, the first row met in score order becomes the group head, and later rows
      // join that head's list.
      clusters.find(c => c.contains(r.method)) match {
        case Some(cluster) => {
          // Searches the cluster for any method that already heads a group.
          cluster.find(m => firstReportedToSubReports.keys.map(firstReported => firstReported.method).toList.contains(m)) match {
            case Some(mainReportMethod) => {
              for ((firstReported, others) <- firstReportedToSubReports) {
                if (firstReported.method == mainReportMethod) {
                  others.add(r)
                }
              }
            }
            case None => {
              firstReportedToSubReports.put(r, new java.util.ArrayList[ReportItem]())
              //no others in this cluster reported yet
            }
          }
        }
        case None => {
          //no cluster for this one
          firstReportedToSubReports.put(r, new java.util.ArrayList[ReportItem]())
        }
      }
    }
    // Group heads are re-sorted by score, while sub-reports keep the order in which they were
    // added.
    val sortedFirstReported = firstReportedToSubReports.keySet.toList.sortWith {
      (r1, r2) => method2Saved(r1.method) > method2Saved(r2.method)
    }
    val clustered = new java.util.ArrayList[ReportItem]()
    for (firstReported <- sortedFirstReported) {
      val others = firstReportedToSubReports(firstReported)
      clustered.add(firstReported)
      for (subReport <- others.asScala) {
        // This sets the flag on the shared items themselves, so their string forms gain the
        // sub-report prefix.
        subReport.subReport = true
        clustered.add(subReport)
      }
    }
    clustered
  }

  private def rankByInclCPUTime(timeData: TimeData) = {
    timeData.method2InclTime.toList.sortWith((p1, p2) => p1._2 > p2._2).map(p => p._1)
  }

  private def rankBySelfCPUTime(fullTimeData: TimeData) = {
    // `.get` throws if the profile yields no self-time map.
    fullTimeData.method2SelfTimeOpt.get.toList.sortWith((p1, p2) => p1._2 > p2._2).map(p => p._1)
  }
}

class ReportItem(val method: String, val absTime: Long, val relTime: Double, val calls: Long,
                 val potentialHits: Long, val hitRate: Double, val capacity: Int, val potentiallySavedTime: Double,
                 val needsInvalidation: Boolean, val inclCPURank: Int, val selfCPURank: Int) {
  var subReport = false

  /**
   * Times are divided by 1000 and fractions are multiplied by 100, so a hit rate of 0.4567 prints
   * as 45.67.
   */
  override def toString() = {
    val prefix = if (subReport) ReportItem.subReportPrefix else ""
    prefix + method + "@@@" +
      ReportItem.format.format(absTime / 1000.0) + "@@@" +
      ReportItem.format.format(relTime * 100.0) + "@@@" +
      calls + "@@@" +
      potentialHits + "@@@" +
      ReportItem.format.format(hitRate * 100.0) + "@@@" +
      capacity + "@@@" +
      ReportItem.format.format(potentiallySavedTime / 1000.0) + "@@@" +
      needsInvalidation + "@@@" +
      inclCPURank + "@@@" +
      selfCPURank
  }

  def toShortString = {
    val prefix = if (subReport) ReportItem.subReportPrefix else ""
    prefix + method
  }
}

object ReportItem {
  val reportHeader = "Method@@@Abs. time (ms)@@@Rel. time (%)@@@Calls@@@Pot. hits@@@Hit rate@@@Cache capacity@@@Pot. saved time (ms)@@@NeedsInvalidation@@@InclCPURank@@@SelfCPURank"
  /**
   * Prints at most two decimals and drops trailing zeros, so 12.5 prints as "12.5".
   */
  val format = new DecimalFormat("###.##")
  val subReportPrefix = "_____"
}
