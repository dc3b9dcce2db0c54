package com.veltetro.relax.reader.domain

import scala.beans.BeanProperty
import scala.xml.Node

case class DomainRefNode(node: Node) {

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    val fqDomainName: String = (node \ "@fq-domain").text

    /**
     * fq-domain must equal a DomainNode fqName ("module::name"), or get throws.
     */
    @BeanProperty
    lazy val fqDomainClassName = DomainModuleReader.getDomainNode(fqDomainName).get.fqAbstractClassName
}
