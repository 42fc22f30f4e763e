package com.ibm.spark.ingest.discovery

import java.math.BigDecimal

import com.ibm.icu.text.DecimalFormat

object LongConverter extends Serializable {
  private val MIN = BigDecimal.valueOf(Long.MinValue)
  private val MAX = BigDecimal.valueOf(Long.MaxValue)
}

/**
 * Implementation of type converter for whole numbers, read in the locale with its (or the given)
 * decimal and grouping separators. A fraction is an error; a whole number beyond the Long range
 * is an error and an overflow.
 */
class LongConverter(parameters: Map[String, Any], _formats: Array[String] = Array()) extends ConverterSupport[Long](parameters) {

  import LongConverter._

  protected val formats: Array[String] = _formats

  @transient private lazy val numberFormat: DecimalFormat =
    NumberParser.numberFormat(locale, decimalSeparator, groupingSeparator, groupingUsed, integerOnly = true)

  override def getValueResult(value: String, valueType: ValueType): ValueResult[Long] =
    new ValueResult[Long] {
      // Declared before result, whose initializer sets them.
      private var error = false
      private var overflow = false
      private val result: Option[Long] = convert

      private def convert: Option[Long] = {
        val v = prolog(value)
        if (isEmpty(v)) None
        else NumberParser.parse(numberFormat, v).flatMap(NumberParser.toBigDecimal) match {
          case Some(number) if isWhole(number) =>
            if (number.compareTo(MIN) < 0 || number.compareTo(MAX) > 0) {
              overflow = true
              error = true
              None
            } else Some(number.longValueExact())
          case _ =>
            error = true
            None
        }
      }

      override def getValue: Option[Long] = result

      override def isError: Boolean = error

      override def isOverflow: Boolean = overflow
    }

  private def isWhole(number: BigDecimal): Boolean =
    number.signum == 0 || number.scale <= 0 || number.stripTrailingZeros.scale <= 0

  override def getType: ValueType = ValueType.LONG

  protected def prolog(value: String): String = if (value == null) null else value.trim
}
