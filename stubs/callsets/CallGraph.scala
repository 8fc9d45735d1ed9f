// Stand-in for the outside call-graph tool: its serialized call graph, and a plain writer of one
// from an edge list, so that RankAndInspect has a call-graph file to read.
package callsets

import java.io.{FileOutputStream, ObjectOutputStream}

import scala.collection.mutable
import scala.io.Source

/** A node's id is its index in allMethodNodes. */
class CallGraph(val allMethodNodes: IndexedSeq[MethodNode]) extends Serializable {
  def getNode(id: Int): MethodNode = allMethodNodes(id)
}

/**
 * Arguments: edge list, output file. Each line of the edge list is "caller callee", each method
 * written "pkg.Class:method(params)"; a method named on several lines is one node.
 */
object CallGraph {
  def main(args: Array[String]): Unit = {
    assert(args.length == 2)
    val ids = mutable.LinkedHashMap[String, Int]()
    val callees = mutable.Map[Int, mutable.LinkedHashSet[Int]]()
    val source = Source.fromFile(args(0))
    for (line <- source.getLines() if line.trim.nonEmpty) {
      val Array(caller, callee) = line.trim.split("\\s+")
      val callerId = ids.getOrElseUpdate(caller, ids.size)
      val calleeId = ids.getOrElseUpdate(callee, ids.size)
      callees.getOrElseUpdate(callerId, mutable.LinkedHashSet[Int]()).add(calleeId)
    }
    source.close()

    val nodes = ids.toIndexedSeq.map { case (method, id) =>
      new MethodNode(new Method(method.replace(':', '.'), method.takeWhile(_ != ':')),
        callees.getOrElse(id, Nil).toList)
    }
    val writer = new ObjectOutputStream(new FileOutputStream(args(1)))
    writer.writeObject(new CallGraph(nodes))
    writer.close()
  }
}
