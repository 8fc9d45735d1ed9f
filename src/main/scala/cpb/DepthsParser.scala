/*
 * Builds a mutable map from method to integer depth, one entry per line of a comma-separated file.
 */
package cpb

import java.io._
import scala.collection.mutable.Map

object DepthsParser {
  def readDepthFile(fileName: String): Map[String, Integer] = {
    val method2Depth: Map[String, Integer] = Map()
    val reader = new BufferedReader(new FileReader(fileName))
    
    var s = reader.readLine()
    while (s != null) {
      // Splitting at the last comma keeps commas inside the method field, so "int:C.m(a,b)",3
      // gives depth 3.
      val lastComma = s.lastIndexOf(',')
      val rawMethodWithRetType = s.slice(0, lastComma)
      
      // Sometimes, the method field is delimited in quotes
      val methodWithRetType =
        if (   rawMethodWithRetType.startsWith("\"")
            && rawMethodWithRetType.endsWith("\"")) {
          rawMethodWithRetType.slice(1, rawMethodWithRetType.length - 1)
        } else {
          rawMethodWithRetType
        }
      
      // Remove return type
      val method = methodWithRetType.split(':').drop(1).mkString(":")
      
      val depth = s.drop(lastComma + 1).toInt
      method2Depth.put(method, depth)
      s = reader.readLine()
    }
    
    reader.close()
    
    method2Depth
  }
}
