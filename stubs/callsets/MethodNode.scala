// Stand-in for the outside call-graph tool: the node classes of its serialized call graph, with
// only the members that cpb.CallGraphReader reads.
package callsets

/** A method of the analysed program: signature as "pkg.Class.method(params)", typ as "pkg.Class". */
class Method(val signature: String, val typ: String) extends Serializable

/** A call-graph node; calls holds the ids of its callees, as CallGraph.getNode takes them. */
class MethodNode(val method: Method, val calls: Seq[Int]) extends Serializable
