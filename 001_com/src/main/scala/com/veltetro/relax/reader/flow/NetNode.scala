/*
 * Reads one net element of a flow: its name, label, archived flag, init-document, connectors,
 * bb-exec entries and optional exit-check. A net counts as BB when it has at least one bb-exec
 * child, and only then is a skip expression looked up. Task names come from the connectors without
 * duplicates. The "real" set drops tasks that the flow marks as nop and not deferred.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.xml.Node

import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.domain.{ConstraintNode, RequireNode}
import scala.beans.BeanProperty
import java.util

/**
 * Contains all flow net logic.
 *
 */
class NetNode(node: Node, @BeanProperty val flowNode: FlowNode) {

    @BeanProperty
    val name = (node \ "@name").text.trim
    @BeanProperty
    val label = (node \ "@label").text.trim
    /**
     * Only the exact trimmed value "true" counts; "True" or a missing attribute gives false.
     */
    @BeanProperty
    val archived = (node \ "@archived").text.trim == "true"
    /**
     * Indexing with (0) throws when there is no init-document child. This node and the connector
     * and bb-exec constructors receive a NetNode whose later fields are not yet set.
     */
    @BeanProperty
    val initDocumentNode = new InitDocumentNode((node \ "init-document")(0), this)
    @BeanProperty
    val connectorNodes: util.List[ConnectorNode] = (node \ "connector").map(new ConnectorNode(_, this)).asJava
    @BeanProperty
    val bbExecNodes: util.List[BBExecNode] = (node \ "bb-exec").map(new BBExecNode(_, this)).asJava
    @BeanProperty
    val isBB: Boolean = !bbExecNodes.isEmpty

    lazy val allTaskNameSet: util.List[String] = {

        // Going through a Set removes duplicates but does not keep connector order.
        connectorNodes.asScala.flatMap(_.allTaskNameSet).toSet.toSeq.asJava
    }

    @BeanProperty
    lazy val realTaskNameSet: util.List[String] =
        // For example, tasks a, b and c where b is nop and not deferred yield a and c.
        allTaskNameSet.asScala.filterNot(
            flowNode.allTaskNodes.asScala.filter(x => x.isNop && !x.isDeferred).map(_.name).contains(_)).asJava

    @BeanProperty
    val exitCheckConstrainstNodes: util.List[ConstraintNode] = (if (!(node \ "exit-check").isEmpty)
        new RequireNode((node \ "exit-check")(0)).constraintNodes else Nil).asJava

    @BeanProperty
    val exitCheckLetNodes: util.List[DataPropertyNode] = (if (!(node \ "exit-check").isEmpty)
        new RequireNode((node \ "exit-check")(0)).letNodes else Nil).asJava

    lazy val bbExecSkipExpr: Option[String] = {
        if (!isBB) None else {
            val ret = (node \ "bb-exec-skip-expr").text.trim
            // A blank or missing element gives None, so Some always holds non-empty text.
            if (ret == "") None else Some(ret)
        }
    }

    @BeanProperty
    lazy val isBBExecSkipExprPresent: Boolean = bbExecSkipExpr != None

    @BeanProperty
    lazy val bbExecSkipExprString: String = bbExecSkipExpr.get

    @BeanProperty
    lazy val justClassName: String = name + "Net"

    @BeanProperty
    lazy val graphFragment: String = {

        (connectorNodes.asScala.map(_.getInConnectorNode().graphFragment) ++
                connectorNodes.asScala.map(_.getToConnectorNode().graphFragment)).mkString(" ")

    }

}
