/*
 * Reads one mutation of a store: its parameters as view properties or bk-properties, and derived
 * names and flags that templates use to emit the mutation and its payload type. Only the first
 * parameter drives the payload flags and type.
 */
package com.veltetro.relax.reader.view

import com.veltetro.Relax.RichString

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class MutationNode(node : Node, @BeanProperty storeNode: StoreNode) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text.trim

  /**
   * Store-qualified name such as "CartStore.addItem"; pre and post action nodes find mutations by
   * matching this value.
   */
  @BeanProperty
  val fqName = {
    storeNode.name + "." + name
  }

  @BeanProperty
  val propertyList: java.util.List[ViewPropertyNode] = {
    (node \ "property").map(child => new ViewPropertyNode(child, storeNode.adsNode.dataPackageDot)).asJava
  }

  @BeanProperty
  val bkPropertyList: java.util.List[BKPropertyNode] = {
    (node \ "bk-property").map(child => new BKPropertyNode(child)).asJava
  }

  // calculated property

  @BeanProperty
  val eventName = {
    // The capToUnderscore result upper-cased, used as the event name.
    name.capToUnderscore.toUpperCase
  }

  /**
   * True when the first property is a composite list or the first bk-property is multi.
   */
  @BeanProperty
  lazy val paramArray: Boolean = {
    (propertyList.asScala.headOption.exists(x => x.isComposite && x.listable)) || (bkPropertyList.asScala.headOption.exists(_.multi))
  }

  @BeanProperty
  lazy val paramPrimitive: Boolean = {
    propertyList.asScala.headOption.exists(_.isPrimitive)
  }

  @BeanProperty
  val paramAbsent = {
    propertyList.isEmpty && bkPropertyList.isEmpty
  }

  @BeanProperty
  val paramPresent = {
    ! paramAbsent
  }

  /**
   * Composites resolve through getViewDataNode and any other kind through getViewEnumNode; with no
   * properties the first bk-property's type text is used. Lookups use .get and head, so an
   * unresolved reference or no parameters at all throws.
   */
  @BeanProperty
  lazy val paramJustTypeName = {
    if (propertyList.asScala.nonEmpty) {
         val property = propertyList.asScala.head
      if (property.isComposite) {
        ViewModuleReader.getViewDataNode(property.fqTypeName).get.fqPackageName
      } else {
        ViewModuleReader.getViewEnumNode(property.fqTypeName).get.fqPackageName
      }
    } else {
      bkPropertyList.asScala.head.justDataTypeText
    }
  }

}
