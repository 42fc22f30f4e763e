/*
 * Classifies the first value of a row into a semantic type and caches, per distinct string, the
 * type together with the parts SemanticClassifier extracts from it. getType fills the shared
 * mutable map. getRow and getRowValue later read it back and return the extracted parts only when
 * the cached type equals the requested one.
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.discovery.{PrimitiveUDF, ValueType}
import com.ibm.spark.ingest.discovery.semantic.classification.SemanticClassifier
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import scala.annotation.tailrec
import scala.collection.mutable.HashMap

object SemanticTypes extends Enumeration {

  val debug = false

  /**
   * Null values, and values the classifier gives no type for, fall back to STRING and are not
   * cached. For values already cached, only the extraction is skipped.
   */
  def getClassifierType(colVal : String, mapTypes : HashMap[String, (String, Array[String])]) : String = {
    if (colVal == null) {
      return ValueType.STRING.toString
    }
    val _type = SemanticClassifier.getType(colVal)
    if (_type == null) {
      return ValueType.STRING.toString
    }
    if (!mapTypes.isDefinedAt(colVal)) {
      var a = SemanticClassifier.extract(colVal, _type)
      mapTypes.put(colVal, (_type,a))
    }
    _type
  }

  // Strips the primitive marker or the "[...,true]"/"[...,false]" wrapper, unwrapping nested rows
  @tailrec
  def getStrippedValue(value: Any): String = {
    value match {
      case v: String if value.toString.startsWith(PrimitiveUDF.MARKER) => v.substring(PrimitiveUDF.MARKER_LENGTH)
      // For example, "[abc,false]" has length 11, minus 7 gives 4, and substring(1, 4) yields
      // "abc".
      case v: String if value.toString.startsWith("[") && (value.toString.endsWith(",false]") || value.toString.endsWith(",true]")) => {
        val endIdx = v.length - (if (value.toString.endsWith(",false]")) ",false]".length else ",true]".length)
        v.substring(1, endIdx)
      }
      // A struct value is unwrapped to its first field, recursing until a plain value is reached.
      case r: GenericRowWithSchema => getStrippedValue(r.get(0))
      // Null becomes an empty string, which getType reports as UNKNOWN.
      case _ => if (value == null) "" else value.toString
    }
  }

  def getStringType(row: Row): Array[String] = {
    Array(ValueType.STRING.toString)
  }

  def getType(row: Row, mapTypes : HashMap[String, (String, Array[String])]): Array[String] = {
    if (row(0) == null || row.size <= 0) {
      return Array(ValueType.UNKNOWN.toString)
    }

    // The whole row is passed, so the GenericRowWithSchema case unwraps its first field, while
    // other Row types fall through to toString.
    val key = getStrippedValue(row)
    if (key == null || key.length <= 0) {
      return Array(ValueType.UNKNOWN.toString)
    }

    if (mapTypes.isDefinedAt(key)) {
      return Array(mapTypes(key)._1)
    }
    else
      return Array(getClassifierType(key, mapTypes))
  }

  def getRow(row: Row, semanticType: String, mapTypes : HashMap[String, (String, Array[String])]): Row = {
    try {
      // The lookup uses the first field's toString. A missing key throws NoSuchElementException,
      // which the catch turns into null.
      val value = mapTypes(row.get(0).toString)
      if (value != null && value._1 == semanticType) {
        // An empty extraction also yields null, so callers get null for a missing key, a type
        // mismatch and nothing extracted alike.
        if (value._2.length == 0) {
          return null
        } else {
          return Row.fromSeq(value._2.toSeq)
        }
      }
    }
    catch {
      case _: Exception => {}
    }
    return null
  }

  def getRowValue(t: String, semanticType: String, mapTypes : HashMap[String, (String, Array[String])]): Array[String] = {
    try {
      val value = mapTypes(t)
      if (value != null && value._1 == semanticType) {
        // Unlike getRow, an empty extraction array is returned as is rather than as null.
        return value._2
      }
    }
    catch {
      case _: Exception => {}
    }
    return null
  }

}
