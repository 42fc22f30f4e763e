// Stand-in for the outside metadata service client library (com.ibm.analytics.oms): the type model
// the catalog code declares its types with (not the real library; see README).
package com.ibm.analytics.oms.model

import java.net.URI

import scala.collection.mutable

/**
 * A namespace for types; the query name of a type is "<package name>_<type name>".
 */
class OMPackage(uri: String, name: String) {
  def getUri: String = uri

  def getName: String = name
}

/**
 * Identifies a type (class or trait) by its package uri and its name.
 */
class OMTypeId(val packageUri: String, val packageName: String, val name: String) {

  def getName: String = name

  /** The name a search query uses for the type. */
  def getQualifiedName: String = packageName + "_" + name

  override def equals(other: Any): Boolean = other match {
    case x: OMTypeId => x.packageUri == packageUri && x.name == name
    case _ => false
  }

  override def hashCode(): Int = (packageUri, name).hashCode()

  override def toString: String = getQualifiedName
}

abstract class OMType(omPackage: OMPackage, name: String) {
  def getPackage: OMPackage = omPackage

  def getName: String = name

  def getTypeId: OMTypeId = new OMTypeId(omPackage.getUri, omPackage.getName, name)
}

object OMPrimitiveType extends Enumeration {
  type OMPrimitiveType = Value
  val STRING = Value
}

/**
 * Declares an attribute on its owner type when constructed.
 */
class OMAttribute(owner: OMClassType, name: String, attributeType: OMPrimitiveType.OMPrimitiveType,
                  required: Boolean) {
  owner.addAttribute(this)

  def getName: String = name

  def getAttributeType: OMPrimitiveType.OMPrimitiveType = attributeType

  def isRequired: Boolean = required

  /** Whether the value fits the declared primitive type. */
  def accepts(value: Any): Boolean = attributeType match {
    case OMPrimitiveType.STRING => value.isInstanceOf[String]
  }
}

/**
 * A class type: one super type, any number of additional super types, its own attributes and the
 * names of its reference attributes (lists of instance ids).
 */
class OMClassType(omPackage: OMPackage, name: String) extends OMType(omPackage, name) {
  private var superType: OMClassType = _
  private val additionalSuperTypes = mutable.ArrayBuffer[OMClassType]()
  private val attributes = mutable.LinkedHashMap[String, OMAttribute]()
  private val references = mutable.LinkedHashSet[String]()

  def setSuperType(superType: OMClassType): Unit = this.superType = superType

  def getSuperType: OMClassType = superType

  def addAdditionalSuperType(superType: OMClassType): Unit = additionalSuperTypes += superType

  def getAdditionalSuperTypes: Seq[OMClassType] = additionalSuperTypes.toList

  private[oms] def addAttribute(attribute: OMAttribute): Unit = attributes(attribute.getName) = attribute

  private[oms] def addReference(name: String): Unit = references += name

  /** This type followed by all its ancestors, nearest first. */
  def getTypeHierarchy: Seq[OMClassType] = {
    val parents = (Option(superType).toList ++ additionalSuperTypes).flatMap(_.getTypeHierarchy)
    (this +: parents).distinct
  }

  def getAttribute(name: String): Option[OMAttribute] =
    getTypeHierarchy.flatMap(_.attributes.get(name)).headOption

  def getAttributes: Seq[OMAttribute] = getTypeHierarchy.flatMap(_.attributes.values)

  def hasReference(name: String): Boolean = getTypeHierarchy.exists(_.references.contains(name))
}

/**
 * A trait (tag) type; instances carry trait names.
 */
class OMTraitType(omPackage: OMPackage, name: String) extends OMType(omPackage, name) {
  def getTraitId: OMTypeId = getTypeId
}

/**
 * The types every repository knows without registration.
 */
object OMBuiltInType {
  val builtInPackage = new OMPackage("http://1.0/OMS/BuiltIn", "BuiltIn")

  val DataSet: OMClassType = {
    val dataSet = new OMClassType(builtInPackage, "DataSet")
    new OMAttribute(dataSet, "name", OMPrimitiveType.STRING, true)
    new OMAttribute(dataSet, "description", OMPrimitiveType.STRING, false)
    dataSet
  }

  val Process: OMClassType = {
    val process = new OMClassType(builtInPackage, "Process")
    new OMAttribute(process, "name", OMPrimitiveType.STRING, true)
    new OMAttribute(process, "description", OMPrimitiveType.STRING, false)
    process.addReference("inputs")
    process.addReference("outputs")
    process
  }

  val all: Seq[OMClassType] = Seq(DataSet, Process)
}

object OMRepositoryType extends Enumeration {
  type OMRepositoryType = Value
  val ATLAS = Value
}

class OMRepositoryId {
  private var repositoryType: OMRepositoryType.OMRepositoryType = _
  private var uri: URI = _

  def setType(repositoryType: OMRepositoryType.OMRepositoryType): Unit = this.repositoryType = repositoryType

  def getType: OMRepositoryType.OMRepositoryType = repositoryType

  def setUri(uri: URI): Unit = this.uri = uri

  def getUri: URI = uri
}
