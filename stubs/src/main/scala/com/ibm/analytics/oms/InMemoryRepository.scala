// Stand-in for the outside metadata service (com.ibm.analytics.oms): an in-memory metadata
// repository holding registered types and traits and the instances created in this JVM, answering
// the small search language the catalog code sends (not the real service; see README).
package com.ibm.analytics.oms

import java.util.UUID

import com.ibm.analytics.oms.instance.{OMInstance, OMInstanceId}
import com.ibm.analytics.oms.model._

import scala.collection.JavaConverters._
import scala.collection.mutable

private[oms] class InMemoryRepository(repositoryId: OMRepositoryId) {

  private val classTypes = mutable.LinkedHashMap[OMTypeId, OMClassType]()
  private val traitTypes = mutable.LinkedHashMap[OMTypeId, OMTraitType]()
  // Kept in creation order.
  private val instances = mutable.LinkedHashMap[String, OMInstance]()

  private def knownClassType(typeId: OMTypeId): Option[OMClassType] =
    classTypes.get(typeId).orElse(OMBuiltInType.all.find(_.getTypeId == typeId))

  def listTypes(omPackage: OMPackage): Seq[OMTypeId] = synchronized {
    (classTypes.keys ++ traitTypes.keys).filter(_.packageUri == omPackage.getUri).toList
  }

  /**
   * A type's super types must be known before it: registered earlier or earlier in the request.
   * A type or trait that is already known keeps its first registration.
   */
  def registerTypes(types: Seq[OMClassType], traits: Seq[OMTraitType]): Unit = synchronized {
    for (t <- types if knownClassType(t.getTypeId).isEmpty) {
      (Option(t.getSuperType).toList ++ t.getAdditionalSuperTypes).foreach(s =>
        require(knownClassType(s.getTypeId).isDefined, "unknown super type " + s.getTypeId + " of " + t.getTypeId))
      classTypes(t.getTypeId) = t
    }
    for (t <- traits if !traitTypes.contains(t.getTraitId)) traitTypes(t.getTraitId) = t
  }

  private def newId(id: String, omType: OMClassType): OMInstanceId = {
    val omInstanceId = new OMInstanceId
    omInstanceId.setId(id)
    omInstanceId.setTypeId(omType.getTypeId)
    omInstanceId.setRepositoryId(repositoryId)
    omInstanceId
  }

  private def stored(id: OMInstanceId): OMInstance = {
    require(id != null && id.getId != null, "no instance id given")
    instances.getOrElse(id.getId, throw new NoSuchElementException("no instance with id " + id.getId))
  }

  private def checkAttribute(omType: OMClassType, name: String, value: Any): Unit = {
    val attribute = omType.getAttribute(name)
    require(attribute.isDefined, "type " + omType.getTypeId + " has no attribute " + name)
    require(attribute.get.accepts(value), "value of " + name + " is not a " + attribute.get.getAttributeType)
  }

  /**
   * Each instance is checked against its registered type (declared attributes of the right
   * primitive type, required ones present, references to existing instances) and stored under a new
   * id; the ids come back in request order.
   */
  def createInstances(requested: Seq[OMInstance]): Seq[OMInstanceId] = synchronized {
    requested.map(instance => {
      val omType = Option(instance.getType).flatMap(t => classTypes.get(t.getTypeId)).getOrElse(
        throw new IllegalArgumentException("instance type is not registered: " + Option(instance.getType).map(_.getTypeId).orNull))
      val attributes = instance.getAttributes
      attributes.foreach { case (k, v) => checkAttribute(omType, k, v) }
      omType.getAttributes.filter(_.isRequired).foreach(a =>
        require(attributes.contains(a.getName), "required attribute missing: " + a.getName))

      val copy = new OMInstance
      copy.setType(omType)
      attributes.foreach { case (k, v) => copy.set(k, v) }
      instance.getReferredInstances.foreach { case (name, ids) =>
        require(omType.hasReference(name), "type " + omType.getTypeId + " has no reference " + name)
        copy.addReferredInstances(name, ids.map(stored).map(x => newId(x.getOmInstanceId.getId, x.getType)).asJava)
      }
      instance.getTraits.asScala.foreach(copy.addTrait)
      val omInstanceId = newId(UUID.randomUUID.toString, omType)
      copy.setOmInstanceId(omInstanceId)
      instances(omInstanceId.getId) = copy
      omInstanceId
    })
  }

  private def copyOf(instance: OMInstance): OMInstance = {
    val copy = new OMInstance
    copy.setType(instance.getType)
    copy.setOmInstanceId(newId(instance.getOmInstanceId.getId, instance.getType))
    instance.getAttributes.foreach { case (k, v) => copy.set(k, v) }
    instance.getReferredInstances.foreach { case (k, v) => copy.addReferredInstances(k, v.asJava) }
    instance.getTraits.asScala.foreach(copy.addTrait)
    copy
  }

  def getInstance(id: OMInstanceId): OMInstance = synchronized {
    copyOf(stored(id))
  }

  def updateAttribute(id: OMInstanceId, name: String, value: String): Unit = synchronized {
    val instance = stored(id)
    checkAttribute(instance.getType, name, value)
    instance.set(name, value)
  }

  def addTrait(id: OMInstanceId, traitId: OMTypeId): Unit = synchronized {
    require(traitId != null && traitTypes.contains(traitId), "trait is not registered: " + traitId)
    stored(id).addTrait(traitId.getName)
  }

  /**
   * The newest instances come first.
   */
  def search(query: String): Seq[OMInstance] = synchronized {
    val q = SearchQuery.parse(query)
    val found = instances.values.toList.reverse.filter(instance =>
      instance.getType.getTypeHierarchy.exists(_.getTypeId.getQualifiedName == q.typeName) &&
        q.clauses.forall { case (k, v) => Option(instance.get(k)).exists(_.toString == v) })
    q.limit.map(found.take).getOrElse(found).map(copyOf)
  }
}

/**
 * A parsed query: `Type [where a="v" [and b="w"]...] [limit N]`. Keywords are case-insensitive;
 * inside a quoted value a backslash escapes the next character.
 */
private[oms] case class SearchQuery(typeName: String, clauses: Seq[(String, String)], limit: Option[Int])

private[oms] object SearchQuery {

  private val Token = """\s*(?:("(?:[^"\\]++|\\.)*")|(=)|([^\s="]+))""".r

  private def tokens(query: String): List[String] = {
    var rest = query
    val result = mutable.ArrayBuffer[String]()
    while (rest.trim.nonEmpty) {
      val m = Token.findPrefixMatchOf(rest).getOrElse(throw new IllegalArgumentException("bad query: " + query))
      result += m.matched.trim
      rest = rest.substring(m.end)
    }
    result.toList
  }

  private def unquote(s: String): String = s.substring(1, s.length - 1).replaceAll("""\\(.)""", "$1")

  def parse(query: String): SearchQuery = {
    def bad = throw new IllegalArgumentException("bad query: " + query)

    def isQuoted(s: String) = s.length >= 2 && s.startsWith("\"")

    def limitOf(rest: List[String]): Option[Int] = rest match {
      case Nil => None
      case k :: n :: Nil if k.equalsIgnoreCase("limit") && n.forall(_.isDigit) && n.nonEmpty => Some(n.toInt)
      case _ => bad
    }

    def clausesOf(rest: List[String]): (List[(String, String)], List[String]) = rest match {
      case a :: "=" :: v :: tail if isQuoted(v) && !isQuoted(a) =>
        tail match {
          case and :: more if and.equalsIgnoreCase("and") =>
            val (cs, r) = clausesOf(more)
            ((a, unquote(v)) :: cs, r)
          case _ => (List((a, unquote(v))), tail)
        }
      case _ => bad
    }

    tokens(query) match {
      case t :: rest if !isQuoted(t) && t != "=" =>
        rest match {
          case w :: more if w.equalsIgnoreCase("where") =>
            val (clauses, after) = clausesOf(more)
            SearchQuery(t, clauses, limitOf(after))
          case _ => SearchQuery(t, Nil, limitOf(rest))
        }
      case _ => bad
    }
  }
}
