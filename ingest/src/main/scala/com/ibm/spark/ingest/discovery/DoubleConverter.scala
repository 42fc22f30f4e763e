package com.ibm.spark.ingest.discovery

import com.ibm.icu.text.DecimalFormat

/**
 * Implementation of type converter for numbers with or without fraction or exponent, read in the
 * locale with its (or the given) decimal and grouping separators.
 */
class DoubleConverter(parameters: Map[String, Any], _formats: Array[String] = Array()) extends ConverterSupport[Double](parameters) {

  protected val formats: Array[String] = _formats

  @transient private lazy val numberFormat: DecimalFormat =
    NumberParser.numberFormat(locale, decimalSeparator, groupingSeparator, groupingUsed, integerOnly = false)

  override def getValueResult(value: String, valueType: ValueType): ValueResult[Double] =
    new ValueResult[Double] {
      // Declared before result, whose initializer sets it.
      private var error = false
      private val result: Option[Double] = convert

      private def convert: Option[Double] = {
        val v = prolog(value)
        if (isEmpty(v)) None
        else NumberParser.parse(numberFormat, v) match {
          case Some(number) => Some(number.doubleValue)
          case None =>
            error = true
            None
        }
      }

      override def getValue: Option[Double] = result

      override def isError: Boolean = error

      override def isOverflow: Boolean = false
    }

  override def getType: ValueType = ValueType.DOUBLE

  protected def prolog(value: String): String = if (value == null) null else value.trim
}
