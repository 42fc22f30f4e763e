/*
 * Passes strings through unchanged, or checks them against a dictionary when one is given; a value
 * missing from a non-empty dictionary gives an error and no value.
 */
package com.ibm.spark.ingest.discovery

/**
 * Implementation of type converter for strings
 */
class StringConverter(parameters: Map[String,Any], _formats: Array[String] = Array(), dictionary: Set[String] = Set()) extends ConverterSupport[String](parameters) {
  protected val formats = _formats

  override def getValueResult(value: String, valueType: ValueType): ValueResult[String] =
    new ValueResult[String] {
      private var error = false
      // The result is computed eagerly when the object is built, so error is already set by the
      // time isError is read.
      private val result: String = convert

      private def convert: String =
        prolog(value) match {
          case vp =>
            if ( dictionary.isEmpty ) vp
            else {
              if (! dictionary.contains(vp) ) {
                error = true
                null
              }
              else vp
            }
        }

      override def getValue: Option[String] = result match {
        case null => None
        case _ => Some(result)
      }

      override def isError: Boolean = error

      override def isOverflow: Boolean = false
    }

  override def getType: ValueType = ValueType.STRING

  /**
   * This identity hook lets subclasses normalize the input before the dictionary check.
   */
  protected def prolog(value: String): String = value
}
