/*
 * Reads one XML connector element and produces generated Scala source and graph-edge text for its
 * outbound side. Construction eagerly reads the custom attribute and the first "out" and "select"
 * children. All other values are lazy and derived from those two options plus names reached
 * through connectorNode. traitName and codeFragment pick among the same four cases in the same
 * order: out with one task, out with several, custom, then select. The Java-list getters give an
 * out part's task names, either all of them or filtered by task type.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.xml.Node

import scala.beans.BeanProperty

class ToPartNode(node: Node, val connectorNode: ConnectorNode) extends ToConnectorNode {
    /**
     * Only the exact trimmed text "true" gives true, so "True", an empty string or a missing
     * attribute all give false.
     */
    @BeanProperty val custom : Boolean = {
      val s = (node \ "@custom" ).text.trim
      (s == "true" )
    }

    /**
     * Only the first "out" child is wrapped, and any later ones are ignored. The same holds for
     * "select" below.
     */
    @BeanProperty  val outPartNode : Option[OutPartNode] = {
      val x = (node \ "out")
      if(x.isEmpty) None else Some(new OutPartNode(x(0), connectorNode))
    }

    @BeanProperty val selectPartNode : Option[SelectPartNode] = {
      val x = (node \ "select")
      if(x.isEmpty) None else Some(new SelectPartNode(x(0), connectorNode))
    }

    /**
     * Names are joined with no separator, so net "Main" and connector "C1" give
     * "MainC1CustomOutConnectorCode".
     */
    lazy val justCustomClassName : String =  connectorNode.netNode.name + connectorNode.name + "CustomOutConnectorCode"

    /**
     * packageName is prepended as is, with no dot inserted between it and the class name.
     */
    @BeanProperty lazy val fqCustomClassName: String = connectorNode.netNode.flowNode.packageName + justCustomClassName

    /**
     * An out part takes priority even when a select part also exists, and repeated task names
     * collapse into one set entry.
     */
    lazy val allTaskNameSet: Set[String] = {
      if (outPartNode.isDefined) {
         Set(outPartNode.get.taskRefNameList.asScala:_*)
      }
      else if(selectPartNode.isDefined){
        selectPartNode.get.allTaskNameSet
      }
      else Set[String]()
    }

    @BeanProperty lazy val traitName: String =
    {
      // An out part with an empty task list matches neither size test and falls through to the
      // custom and select checks.
      if ( outPartNode.isDefined && (outPartNode.get.taskRefNameList.size == 1)){
        "OneToConnector"
      }
      else if ( outPartNode.isDefined && (outPartNode.get.taskRefNameList.size > 1)){
        "EveryToConnector"
      }
      else if(custom)
        "CustomToConnector"
      else
        "SelectToConnector"
    }

    // Generated Scala source for the outbound side of this connector
    @BeanProperty lazy val codeFragment: String = {
      // Branches on taskNodes size, while traitName uses taskRefNameList size. The final branch
      // calls selectPartNode.get, which throws NoSuchElementException when there is no out part,
      // no select part and custom is false.
      s""" type DD = ${ connectorNode.netNode.flowNode.documentNode.justClassName }
${
             if (outPartNode.isDefined && (outPartNode.get.taskNodes.size == 1)) {
              s"""val outbound: ${connectorNode.netNode.flowNode.justTaskClassName} = ${outPartNode.get.taskNodes.asScala.head.metaDataJustClassName} """
             }
             else if (outPartNode.isDefined && (outPartNode.get.taskNodes.size > 1)){
               s"""val outboundList: List[${connectorNode.netNode.flowNode.justTaskClassName}] = List(${outPartNode.get.taskNodes.asScala.map( x => x.metaDataJustClassName).mkString(",")})"""
             }
             else if(custom){
               s"""
         |trait CustomConnector
         |def customOutboundList(document:${ connectorNode.netNode.flowNode.documentNode.justClassName }): List[${connectorNode.netNode.flowNode.justTaskClassName}] =
         |grab[${justCustomClassName}].connectTo(document)""".stripMargin
             }
             else {
               s"""def selectOutboundList(document:${ connectorNode.netNode.flowNode.documentNode.justClassName }): List[${connectorNode.netNode.flowNode.justTaskClassName}] = {
          import ${connectorNode.netNode.flowNode.flowModuleRootNode.flowModuleNode.fqModuleClassName}._
          import document._

          ${
                selectPartNode.get.computedNodes.asScala.map( x =>
                  s"""lazy val ${x.name}:${x.dataTypeText} = ${x.exprString}"""
              ).mkString("\n\t\t")}

          ${selectPartNode.get.caseNodes.asScala.map( _.codeFragment ).mkString("\n\t\t")}
          ${selectPartNode.get.defaultCodeFragment}
         }""".stripMargin
             }
        }"""

    }

    @BeanProperty lazy val outBoundTaskNamesIfOutPartPresent : java.util.List[String] =
       // Returns a fresh empty Java list when there is no out part, so callers never receive null.
       if (outPartNode.isDefined) outPartNode.get.taskRefNameList else new java.util.ArrayList[String]()

    @BeanProperty lazy val outBoundSimpleTaskNamesIfOutPartPresent : java.util.List[String] =
      if (outPartNode.isDefined) {
        // taskType is matched as an exact string, so a task whose type is not one of the four
        // matched strings appears in none of these filtered lists.
        outPartNode.get.taskNodes.asScala.filter(_.taskType == "SIMPLE_TASK").map(_.name).asJava
      }
      else new java.util.ArrayList[String]()

    @BeanProperty lazy val outBoundMiTaskTaskNamesIfOutPartPresent: java.util.List[String] =
      if (outPartNode.isDefined) {
        outPartNode.get.taskNodes.asScala.filter(_.taskType == "MI_TASK").map(_.name).asJava
      }
      else new java.util.ArrayList[String]()

    @BeanProperty lazy val outBoundFlowTaskNamesIfOutPartPresent: java.util.List[String] =
      if (outPartNode.isDefined) {
        outPartNode.get.taskNodes.asScala.filter(_.taskType == "FLOW").map(_.name).asJava
      }
      else new java.util.ArrayList[String]()

    @BeanProperty lazy val outBoundMiFlowTaskNamesIfOutPartPresent: java.util.List[String] =
      if (outPartNode.isDefined) {
        outPartNode.get.taskNodes.asScala.filter(_.taskType == "MI_FLOW").map(_.name).asJava
      }
      else new java.util.ArrayList[String]()

    // Graph edges from this connector to its outbound tasks
    @BeanProperty lazy val graphFragment: String = {
      if (outPartNode.isDefined) {
        // Connector "C" with tasks A and B gives " C ->A  C ->B".
        outBoundTaskNamesIfOutPartPresent.asScala.map(x => s""" ${connectorNode.name} ->$x""").mkString(" ")
      }
      else if (selectPartNode.isDefined) {
        // With no out, edges come from the select element; with neither, there are no edges. Default edges
        // come before case edges in the result.
        val caseString = selectPartNode.get.caseNodes.asScala.flatMap(x => x.taskRefNameList.asScala.map( taskRefName =>   s""" ${connectorNode.name} ->${taskRefName} [label=${x.name} ] """  )).mkString(" ")
        // Each default edge is labelled "default", while case edges carry the case node's name as
        // their label.
        selectPartNode.get.defaultTaskRefNameList.asScala.map( defaultTaskRefName => s"""${connectorNode.name} -> $defaultTaskRefName [label=default ] """).mkString(" ") + caseString
      }
      else ""
    }


}
