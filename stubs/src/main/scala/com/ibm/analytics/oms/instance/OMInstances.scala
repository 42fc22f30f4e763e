// Stand-in for the outside metadata service client library (com.ibm.analytics.oms): instances and
// their ids as the catalog code builds and reads them (not the real library; see README).
package com.ibm.analytics.oms.instance

import com.ibm.analytics.oms.model.{OMClassType, OMRepositoryId, OMTypeId}

import scala.collection.JavaConverters._
import scala.collection.mutable

class OMInstanceId {
  private var id: String = _
  private var typeId: OMTypeId = _
  private var repositoryId: OMRepositoryId = _

  def setId(id: String): Unit = this.id = id

  def getId: String = id

  def setTypeId(typeId: OMTypeId): Unit = this.typeId = typeId

  def getTypeId: OMTypeId = typeId

  def setRepositoryId(repositoryId: OMRepositoryId): Unit = this.repositoryId = repositoryId

  def getRepositoryId: OMRepositoryId = repositoryId

  override def toString: String = id
}

abstract class AbstractOMInstance {
  private var omInstanceId: OMInstanceId = _

  def getOmInstanceId: OMInstanceId = omInstanceId

  def setOmInstanceId(omInstanceId: OMInstanceId): Unit = this.omInstanceId = omInstanceId
}

/**
 * An instance of a class type: attribute values, referred instance ids by reference name and trait
 * names. The id is set by the repository.
 */
class OMInstance extends AbstractOMInstance {
  private var omType: OMClassType = _
  private val attributes = mutable.LinkedHashMap[String, Any]()
  private val referredInstances = mutable.LinkedHashMap[String, mutable.ArrayBuffer[OMInstanceId]]()
  private val traits = mutable.LinkedHashSet[String]()

  def setType(omType: OMClassType): Unit = this.omType = omType

  def getType: OMClassType = omType

  def set(name: String, value: Any): Unit = attributes(name) = value

  /** The value of the attribute, or null when it is not set. */
  def get(name: String): AnyRef = attributes.get(name).map(_.asInstanceOf[AnyRef]).orNull

  def getAttributes: Map[String, Any] = attributes.toMap

  def addReferredInstances(name: String, ids: java.util.List[OMInstanceId]): Unit =
    referredInstances.getOrElseUpdate(name, mutable.ArrayBuffer()) ++= ids.asScala

  def addReferredInstance(name: String, id: OMInstanceId): Unit =
    referredInstances.getOrElseUpdate(name, mutable.ArrayBuffer()) += id

  def getReferredInstances: Map[String, Seq[OMInstanceId]] = referredInstances.mapValues(_.toList).toMap

  def addTrait(name: String): Unit = traits += name

  /** The names of the traits on this instance. */
  def getTraits: java.util.Set[String] = new java.util.LinkedHashSet[String](traits.asJava)
}
