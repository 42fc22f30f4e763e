package com.ibm.spark.ingest.catalog

import org.apache.spark.sql.DataFrame
import Consistency._
import java.security.MessageDigest
import scala.collection.immutable.TreeMap

/**
 *  catalog utils
 */
object CatalogUtils {

  import CatalogImplicits._

  /**
   * get the uuids associated with the managed lineage of this entity
   *
   * @return the set of uuids and how consistently the columns carry them
   */
  def dataFrame2uuid(df: DataFrame): (Set[String], Consistency) = {
    // check columns
    val array = df.dataFrame2uuid()

    // reduce to uuids (we should only have 1)
    // TODO: deal with mixed case (some columns not managed)
    val uuids = array.toMap.filter(_._2 != null).map(f => f._2)

    // count null uuids
    val nullCount = array.size - uuids.size

    // return single uuid (if any)
    val set = uuids.toSet
    // For example, with three columns, two carrying uuid u and one null, the set is {u} and nullCount is
    // 1, which gives Some.
    set.size match {
      case 0 => (set, Consistency.None)
      case 1 => nullCount > 0 match {
        case true => (set, Consistency.Some)
        case false => (set, Consistency.All)
      }
      case _ => (set, Mix) // TODO: handle case of Some != null, 2 < |Set| < |Columns|
    }
  }

  // constants
  val SHA1 = "SHA-1"
  val NAME = "name"
  val FORMAT1 = "%s->%s"
  val FORMAT2 = "%02x"
  val UTF8 = "UTF-8"

  /**
   *  create a name given the attribute values
   *  @param params attributes to create a name from
   *  @return name proposal
   */
  def createEntityName(params: Map[String, String]): String = {
    // use a tree map as hash map does not guarantee same order of traversal for 2 maps with same value
    val md = MessageDigest.getInstance(SHA1)
    // Sorting by key gives equal maps the same digest whatever their insertion order.
    val sorted = TreeMap(params.toSeq: _*)
    // Without a "name" entry the prefix is the literal "name".
    val name = sorted.getOrElse(NAME, NAME)
    // For example, Map(b->2, a->1) gives "a->1b->2", with no separator between pairs.
    val value = sorted.map({ case (key, value) => FORMAT1.format(key, value) }).mkString
    // Each byte becomes two lowercase hex digits, so SHA-1 yields 40 characters.
    val sha1 = md.digest(value.getBytes(UTF8)).map(FORMAT2.format(_)).mkString
    name + "__(" + sha1 + ")"
  }

}
