/*
 * Describes one property of a data type and builds from its name, kind (pec), optionality,
 * listability and default the text fragments spliced into generated Scala constructors, JSON reads
 * and a JSON schema entry. The flags set at construction drive lazy fragments: dataTypeText wraps
 * the type in List or Option, and the two constructor fragments append a default assignment to it.
 * The schema fragment fetches enum values from DataModuleReader when pec is "enum".
 */
package com.veltetro.relax.reader

import com.veltetro.relax.reader.data.DataModuleReader

case class GenericPropertyNode(@scala.beans.BeanProperty name: String, pec: String, @scala.beans.BeanProperty justTypeName: String,
                               @scala.beans.BeanProperty optional: Boolean, @scala.beans.BeanProperty listable: Boolean,
                                                 @scala.beans.BeanProperty defaultExpr: Option[String] = None,
                                                 @scala.beans.BeanProperty doclet: String = "") {
  import com.veltetro.Relax._
  private val purePrimitiveList = List("Boolean")
  private val minValuePrimitiveList = List("Int", "Long", "Double")
  /**
   * Only the types in minValuePrimitiveList get an AbsentValue default in
   * mongoConstructorFragment; a mandatory Boolean gets none.
   */
  private val notNullablePrimitiveList = purePrimitiveList ++ minValuePrimitiveList

  val isOptional = optional
  @scala.beans.BeanProperty val isMandatory =  !optional

  val isDefault = defaultExpr.isDefined
  // is primitive type that does not have null value, this is not the same as not optional
  val isMinValuePrimitive = minValuePrimitiveList.contains(justTypeName)
  val isNotNullable =  notNullablePrimitiveList.contains(justTypeName)
  val isNullable = !isNotNullable
  @scala.beans.BeanProperty val isDocPresent = doclet != ""

  @scala.beans.BeanProperty  val nameCapToMinus = name.capToMinus
  @scala.beans.BeanProperty lazy val isComposite = pec != "primitive"

  ////////////////// Scala Code Bean Fragments ///////////////////////////////  
  @scala.beans.BeanProperty lazy val dataTypeText =  
    // listable is tested first, so an optional list is List[T], never Option[List[T]].
    if (listable) {
      "List[" + justTypeName + "]"
    } else {
      if (isOptional) {
        "Option[" + justTypeName + "]"
      } else {
        justTypeName
      }
    }
  
  /**
   * A composite keeps only its last dotted segment, e.g. "a.b.Address" gives "Address".
   */
  @scala.beans.BeanProperty lazy val onlyTypeName = if (isComposite) justTypeName.split('.').last else justTypeName
  
  @scala.beans.BeanProperty lazy val semiStrictConstructorFragment = {
	  val assignment = 
	    if (isDefault) {
	      " = " + defaultExpr.get	      
	    } else if (isOptional && listable ) {
	      " = Nil" 
	    } else if (isOptional) {
	      " = None" 
	    } else {
	      ""
	    }
	  name + ":" + dataTypeText + assignment
  }

@scala.beans.BeanProperty  lazy val mongoConstructorFragment = {
	  val assignment = 
	    // Unlike the semi-strict fragment, a mandatory list also defaults to Nil; mandatory
	    // nullable types default to null, and a mandatory Int gives "age:Int =
	    // AbsentValue.IntAbsentValue".
	    if (isDefault) {
	      " = " + defaultExpr.get	      
	    } else if (listable ) {
	      " = Nil" 
	    } else if (isOptional) {
	      " = None" 
		} else if (isNullable) {
		  " = null"
		} else if (isMinValuePrimitive) {
		  " = AbsentValue." + justTypeName + "AbsentValue"
	    } else {
	      ""
	    }
	  name + ":" + dataTypeText + assignment
  }
  
  @scala.beans.BeanProperty  lazy val jsonReadFragment =  
    (listable, optional, defaultExpr.isDefined) match {
	  case (true, _, true) =>
			 "readWithDefault[List[" +justTypeName + "]](" + defaultExpr.get + ")" 
	  case (true, _, false) =>
			 "readWithDefault[List[" +justTypeName +"]]" + "(Nil)" 
	  case (false, true, true) =>
	 		 "readNullableWithDefault[" + justTypeName + "](" + defaultExpr.get + ")" 
	  case (false, true, false) =>
			 "readNullable[" +justTypeName + "]" 
	  case (false, false, true) =>
	 		 "readWithDefault[" +justTypeName + "](" + defaultExpr.get + ")" 
	  case (false, false, false) =>
	 		 "read[" + justTypeName + "]" 
    }
	
   lazy val schemaDecoFragment = { 
       lazy val extraDocString = {
         // Only a brace-wrapped doclet is used, and its inner text is appended after a comma as
         // extra schema members.
         val bracedDoclet = if (doclet.startsWith("{") && doclet.endsWith("}"))  doclet else ""
         if (bracedDoclet.isEmpty()) { 
           "" 
         } else {
           ", " + bracedDoclet.substring(1, bracedDoclet.length -1) + " "
         }           
       }
       
       lazy val enumOptionString = {
          if (pec == "enum") {
		      // The .get throws when no enum node matches justTypeName.
		      val enumNode = DataModuleReader.getEnumNodeByFqClassName(justTypeName).get
		      val y = enumNode.enumValueNodes.map(x=>" {\"id\" : \"" + x.name + "\", \"value\" : \"" + x.value + "\"} ")
		      "[ " + y.mkString(",") + " ] " 
          } else "[ ]"
       }
           
       // Each space-separated word of the capToSpace result is capitalized.
       val title = name.capToSpace.split(' ').map(_.capitalize).mkString(" ")
       // A property is required only when it is neither listable nor optional.
       val required = if (listable) false
                      else if (optional) false
                      else true 
       val thisType = if (pec == "enum") "enum"
	                  else if (pec == "composite") "data"
	                  else justTypeName 
       s"""
       |"$name": {
       |   "name" :"$name",
       |   "title" :"$title",
       |   "required" :$required,
       |   "multiple" :$listable,
       |   "type" :"$thisType",
       |   "options": $enumOptionString
       |   $extraDocString
       | }
     """.stripMargin
   }   
  
}
