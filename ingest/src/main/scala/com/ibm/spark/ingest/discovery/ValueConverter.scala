package com.ibm.spark.ingest.discovery

import java.sql.Timestamp
import java.util.Date

object ValueConverter extends Serializable {
  def apply(parameters: Map[String, Any], valueType: ValueType, formats: Array[String]): ValueConverter =
    new ValueConverter(parameters, valueType, formats)

  def apply(parameters: Map[String, Any], valueType: ValueType, formats: Array[String], dictionary: Set[String]): ValueConverter =
    new ValueConverter(parameters, valueType, formats, dictionary)
}

/**
 * Converts string values to the primitive value types, with the given formats for dates and
 * timestamps and the dictionary of valid strings (empty: every string is valid).
 */
class ValueConverter(parameters: Map[String, Any], val valueType: ValueType, val formats: Array[String] = Array[String](),
                     dictionary: Set[String] = Set[String]()) extends Serializable {

  /**
   * Conversion never runs in discovery mode: a true "discovery" entry is dropped.
   */
  private val _parameters = parameters.getOrElse("discovery", None) match {
    case b: Boolean if b => parameters - "discovery"
    case _ => parameters
  }

  private[discovery] def converterParameters: Map[String, Any] = _parameters

  private lazy val longConverter = new LongConverter(_parameters)
  private lazy val doubleConverter = new DoubleConverter(_parameters)
  private lazy val dateConverter = new DateConverter(_parameters, formats)
  private lazy val timestampConverter = new TimestampConverter(_parameters, formats)
  private lazy val stringConverter = new StringConverter(_parameters, formats, dictionary)

  def toLong(value: String): ValueResult[Long] = longConverter.getValueResult(value, ValueType.LONG)

  def toDouble(value: String): ValueResult[Double] = doubleConverter.getValueResult(value, ValueType.DOUBLE)

  def toDate(value: String): ValueResult[Date] = dateConverter.getValueResult(value, ValueType.DATE)

  def toTimestamp(value: String): ValueResult[Timestamp] = timestampConverter.getValueResult(value, ValueType.TIMESTAMP)

  def toString(value: String): ValueResult[String] = stringConverter.getValueResult(value, ValueType.STRING)
}
