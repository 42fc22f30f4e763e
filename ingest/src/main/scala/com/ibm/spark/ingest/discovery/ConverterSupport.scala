/*
 * Shared base for converters that also infer types. It reads the locale, the discovery flag and
 * the separator settings from the parameters map, and leaves formats and prolog to subclasses. It
 * decides a value's type by trying a conversion to the subclass's own type.
 */
package com.ibm.spark.ingest.discovery

import java.util.Locale

import com.ibm.spark.ingest.discovery.ConversionImplicits._

abstract class ConverterSupport[T](parameters: Map[String, Any], _formats: Array[String] = Array[String]()) extends Converter[T] with Discoverer {

  protected val formats: Array[String]

  /**
   * A missing locale falls back to the JVM default. A string goes through the imported
   * string2Locale conversion.
   */
  protected val locale: Locale = parameters getOrElse("locale", None) match {
    case None => Locale.getDefault
    case locale: String => locale.string2Locale
  }

  protected val discovery: Boolean = parameters.getOrElse("discovery", false).asInstanceOf[Boolean]

  /**
   * An empty separator string counts as unset, the same as a missing one; groupingSeparator
   * follows the same rule.
   */
  protected val decimalSeparator: Option[String] = parameters getOrElse("decimalSeparator", None) match {
    case None => None
    case decimalSeparator:String => if (decimalSeparator.isEmpty) None else Some(decimalSeparator)
  }

  protected val groupingSeparator: Option[String] = parameters getOrElse("groupingSeparator", None) match {
    case None => None
    case groupingSeparator:String => if (groupingSeparator.isEmpty) None else Some(groupingSeparator)
  }

  protected val groupingUsed: Option[Boolean] = parameters getOrElse("groupingUsed", None) match {
    case None => None
    case groupingUsed:Boolean => Some(groupingUsed)
  }

  protected def prolog(value: String): String

  protected def isEmpty(value: String): Boolean = {
    null == value || value.isEmpty
  }

  /**
   * If the conversion succeeds, the result is the subclass's type; any error gives UNKNOWN. No
   * other type is tried.
   */
  override def discoverType(value: String): ValueType.ValueType = {
    getValueResult(value, getType) match {
      case success if !success.isError =>
        getType
      case _ =>
        ValueType.UNKNOWN
    }
  }

  override def getPatterns(): Array[Discovery.Pattern] = Array[Discovery.Pattern]()

}
