package cpb

import java.io._
import scala.collection.mutable.Set
import scala.collection.mutable.Map

import scala.collection.JavaConversions._
import callsets.CallGraph
import callsets.MethodNode

class CallGraphReader(fileName: String) {
  val reader = new ObjectInputStream(new FileInputStream(fileName))
  val cg: CallGraph = reader.readObject.asInstanceOf[CallGraph]
  reader.close()
  
  def callerCalleeClusters(rawRelevantMethods: Iterable[String]): Set[Set[String]] = {
    // Transform the input format to my format
    val myFormat2LucasFormat: Map[String, String] = Map()
    val relevantMethods = new java.util.ArrayList[String]
    for (rawRelevantMethod <- rawRelevantMethods) {
      // The call graph writes signatures with "." where the input uses ":". The map restores the
      // input form later; if two inputs give the same dotted form, the later one wins.
      val myFormat = rawRelevantMethod.replace(":", ".")
      myFormat2LucasFormat.put(myFormat, rawRelevantMethod)
      relevantMethods.add(myFormat)
    }
    
    // Call graph nodes whose signature is one of the relevant methods
    val relevantNodes: Iterable[MethodNode] = cg.allMethodNodes.filter(node =>
      relevantMethods.contains(node.method.signature))
    
    // This only prints unmatched methods and never stops the clustering.
    checkIfSame(relevantMethods, relevantNodes)
    
    // Sets of method signatures s.t. one is the caller of the other
    val clusters: Set[Set[String]] = Set()
    
    // Populate method clusters
    for (startNode <- relevantNodes) {
      val visited: Set[MethodNode] = Set()
      val toVisit: Set[MethodNode] = Set()
      toVisit.add(startNode)
      while (!toVisit.isEmpty) {
        // Takes any pending node, so visit order is unspecified. Every reachable node is still
        // visited once.
        val currentNode = toVisit.find(_ => true).get
        toVisit.remove(currentNode)
        visited.add(currentNode)
        for (calleeNodeID <- currentNode.calls) {
          val calleeNode = cg.getNode(calleeNodeID);
          if (!visited.contains(calleeNode)) {
            toVisit.add(calleeNode)
            
            // It only keeps nodes that are relevant, so this prevents us from
            // grouping non-relevant methods together
            if (asJavaCollection(relevantNodes).contains(calleeNode)) {
              // This condition excludes pairs of methods s.t. the caller calls a
              // subtype's overriden + implemented abstract method.
              if (startNode.method.typ == calleeNode.method.typ ||
                startNode == currentNode) {
                // A caller's existing cluster takes priority, then the callee's, and otherwise a
                // new pair is made. Existing clusters are never merged with each other.
                clusters.find(cluster => cluster.contains(startNode.method.signature)) match {
                  case Some(callerCluster) => {
                    callerCluster.add(calleeNode.method.signature)
                  }
                  case None => {
                    clusters.find(cluster => cluster.contains(calleeNode.method.signature)) match {
                      case Some(calleeCluster) => {
                        calleeCluster.add(startNode.method.signature)
                      }
                      case None => clusters.add(Set(startNode.method.signature, calleeNode.method.signature))
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    
    val result: Set[Set[String]] = Set()
    
    // Transform my format back to the input format
    for (cluster <- clusters) {
      // Every clustered signature came from a relevant node, so it is always a key of this map.
      val lucasFormatCluster = cluster.map(myFormat => myFormat2LucasFormat(myFormat))
      result.add(lucasFormatCluster)
    }
    
    // Relevant methods with no relevant caller or callee appear in no cluster.
    println(s"Grouped ${rawRelevantMethods.size} methods into ${result.size}"
      + " clusters (plus individual methods)")
    return result
  }
  
  private def checkIfSame(relevantMethods: Iterable[String], relevantNodes: Iterable[MethodNode]) {
    if (relevantMethods.size != relevantNodes.size)
    {
      for (method <- relevantMethods) {
        if (!relevantNodes.exists(node => node.method.signature == method)) {
          println(s"Could not find call graph node for: $method")
        }
      }
    }
  }
}
