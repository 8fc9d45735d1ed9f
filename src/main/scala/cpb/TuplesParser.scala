package cpb

import java.io.{FileOutputStream, PrintWriter, BufferedReader, FileReader}

import scala.collection.mutable

object TuplesParser {

  /**
   * Parses an indented text file where unindented lines name a class, one-space lines name a
   * method, and two-space lines hold tuples for the latest method. Methods are keyed as
   * "class:nameAndParams", taking the second space-separated token of the method line.
   */
  def readCacheData(fileName : String) : mutable.Map[String, CacheData] = {
    val method2CacheData = mutable.Map[String, CacheData]()
    val reader = new BufferedReader(new FileReader(fileName))
    var currentClass : Option[String] = None
    var currentMethod : Option[String] = None
    var line = reader.readLine()
    while (line != null) {
      if (line.startsWith(" ")) {

        assert(currentClass.isDefined)

        if (line.startsWith("  ")) {
          assert(currentMethod.isDefined && currentClass.isDefined)

          // A tuple line needs exactly three tokens, the last an integer count: "  t r,a 3" yields
          // tuple "t r,a" seen 3 times.
          val splitted = line.drop(2).split(" ")
          assert(splitted.length == 3)
          method2CacheData(currentMethod.get).ioTuples.add(new IOTuple(splitted(0) + " " + splitted(1), splitted(2).toInt))
        }
        else {
          assert(line.startsWith(" "))

          val methodSplit = line.drop(1).split(" ")
          val nameAndParams = methodSplit(1)
          val method = currentClass.get + ":" + nameAndParams
          // A repeated method adds its tuples to its earlier entry.
          currentMethod = Some(method)
          if (!method2CacheData.contains(method)) {
            method2CacheData.put(method, new CacheData)
          }
        }

      } else {
        currentClass = Some(line)
        currentMethod = None
      }
      line = reader.readLine()
    }
    reader.close()
    method2CacheData
  }

  /**
   * Filters the same file format down to the methods listed, using the same "class:nameAndParams"
   * keys as readCacheData. Output is appended to an existing file rather than replacing it.
   */
  def extractTuples(inFileName : String, outFileName: String, methods : Seq[String]) : Unit = {
    val reader = new BufferedReader(new FileReader(inFileName))
    val writer = new PrintWriter(new FileOutputStream(outFileName, true))

    var currentClass : Option[String] = None
    var currentMethod : Option[String] = None
    var classLineWritten = false

    var line = reader.readLine()
    while (line != null) {
      if (line.startsWith(" ")) {
        assert(currentClass.isDefined)

        if (line.startsWith("  ")) {
          assert(currentMethod.isDefined && currentClass.isDefined)
          // Tuple lines of methods not in the list are skipped, as is the method line itself.
          if (methods.contains(currentMethod.get)) writer.println(line)
        }
        else {
          assert(line.startsWith(" "))
          val methodSplit = line.drop(1).split(" ")
          val nameAndParams = methodSplit(1)
          val method = currentClass.get + ":" + nameAndParams
          currentMethod = Some(method)

          if (methods.contains(method)) {
            // Each class line is written at most once per class block, and only when a listed
            // method appears under it, so classes with no selected methods leave no trace.
            if (!classLineWritten) writer.println(currentClass.get)

            classLineWritten = true
            writer.println(line)
          }
        }

      } else {
        currentClass = Some(line)
        currentMethod = None
        classLineWritten = false
      }
      line = reader.readLine()
    }
    reader.close()
    writer.close()
  }

}

class IOTuple(tuple : String, val occurrences : Int) {
  /**
    * @return $input $output
    */
  def inputAndOutput : (String,String) = {
    val splitted = tuple.split(" ")
    assert(splitted.length == 2)
    val target = splitted(0)

    val splitted2 = splitted(1).split(",")

    val retVal = splitted2(0)
    val args = splitted2.drop(1)

    val input = target + " " + args.mkString(",")
    val output = retVal

    (input,output)
  }
}

class CacheData {
  val ioTuples : mutable.Set[IOTuple] = mutable.Set()

  /**
   * Every repeat of an identical tuple counts as a hit: occurrences of 3 and 1 give 2 hits over 4
   * calls.
   */
  def potentialCacheHits : Int  = {
    ioTuples.foldLeft(0)((x : Int, pair : IOTuple) => {
      assert(pair.occurrences >= 0)
      x + (pair.occurrences-1)
    })
  }

  /**
    * The number of times this method was called during execution
    */
  def calls : Int = {
    ioTuples.foldLeft(0)((x : Int, pair : IOTuple) => x + pair.occurrences)
  }

  def hitRate : Double = {
    // Continuing that example, 2 / 4.0 gives 0.5; with no tuples both sums are 0 and the Double
    // division yields NaN.
    potentialCacheHits / calls.asInstanceOf[Double]
  }

  /**
   * One slot per distinct tuple object held in the set.
   */
  def cacheCapacity : Int = {
    ioTuples.size
  }

  override def toString = potentialCacheHits + " potential hits, " + calls + " calls" + ", hit rate: " + hitRate

  /**
    * @return true if the same input occurs multiple times with a __/different/__ output
    */
  def needsInvalidation : Boolean = {
    // Only the first output seen for each input is kept, and the set's iteration order decides
    // which one that is.
    val input2Output = mutable.Map[String,String]()
    for (ioTuple <- ioTuples) {
      val (input, output) = ioTuple.inputAndOutput

      input2Output.get(input) match {

        case Some(otherOutput) =>
          if (output != otherOutput) {
            return true
          }
        case None =>
          input2Output.put(input,output)

      }

    }
    false
  }
}
