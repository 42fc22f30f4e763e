package com.ibm.spark.ingest.discovery

/**
 * Converts string values to values of type T.
 */
trait Converter[T] extends Serializable {

  def getValueResult(value: String, valueType: ValueType.ValueType): ValueResult[T]

}
