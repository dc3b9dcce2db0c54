/*
 * Describes one "domain" element, a unit of domain logic made of funclets, and derives the class
 * names generated for it under the module's domainlogic package, optionally nested by a prefix.
 * The custom and define-only flags are true only for the exact text "true".
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._
import com.veltetro.relax.reader.DomainModuleNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class DomainNode(node: Node, @BeanProperty val domainModuleNode: DomainModuleNode) {

    @BeanProperty
    val name: String = (node \ "@name").text

    val custom: Boolean = (node \ "@custom").text == "true"

    val defineOnly: Boolean = (node \ "@define-only").text == "true"

    /**
     * The inverse of defineOnly. DomainModuleRootNode.completeDomainNodes filters on it.
     */
    val complete: Boolean = ! defineOnly

    val prefix: String = (node \ "@prefix").text

    @BeanProperty
    lazy val hasCustomJava : Boolean = this.custom

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

    /**
     * Has the form "module::Name". DomainModuleReader.getDomainNode matches on it, and
     * DomainRefNode resolves through that lookup.
     */
    lazy val fqName = domainModuleNode.name + "::" + name

    /**
     * Ends with a dot. Package "x" with domain "Pricing" gives "x.domainlogic.PricingDomainLogic",
     * or "x.domainlogic.rules.PricingDomainLogic" with prefix "rules".
     */
    @BeanProperty
    protected lazy val packageName = domainModuleNode.packageName + ".domainlogic." + (if (prefix == "") "" else prefix + ".")

    @BeanProperty
    lazy val justAbstractClassName: String = name + "DomainLogic"

    @BeanProperty
    lazy val fqAbstractClassName: String = packageName + justAbstractClassName

    @BeanProperty
    lazy val fqClassName: String = fqAbstractClassName + "Code"

    @BeanProperty
    lazy val fqTestClassName: String = fqAbstractClassName + "TestSuite"

    @BeanProperty
    lazy val justCustomClassName: String = name + "CustomDomainLogic"

    lazy val fqCustomClassName = packageName + justCustomClassName

    /**
     * Lazy, so a funclet without a "return" child throws only when this list is first read.
     */
    @BeanProperty
    lazy val funcletNodes: List[FuncletNode] = (node \ "funclet" map { n => new FuncletNode(n)}).asJava

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName
}
