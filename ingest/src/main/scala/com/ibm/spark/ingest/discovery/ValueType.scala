package com.ibm.spark.ingest.discovery

/**
 * The primitive value types of type discovery. The names are the capitalised Spark type names, and
 * the ids grow from the least to the most specific type, so a higher id wins among discovered types.
 */
object ValueType extends Enumeration {

  type ValueType = Value

  val UNKNOWN = Value(0, "Unknown")
  val STRING = Value(1, "String")
  val BYTE = Value(2, "Byte")
  val SHORT = Value(3, "Short")
  val INTEGER = Value(4, "Integer")
  val LONG = Value(5, "Long")
  val FLOAT = Value(6, "Float")
  val DOUBLE = Value(7, "Double")
  val DATE = Value(8, "Date")
  val TIMESTAMP = Value(9, "Timestamp")

  /**
   * Matches the name exactly, e.g. "Integer".
   */
  def find(name: String): Option[ValueType] = {
    values.find(_.toString == name)
  }
}
