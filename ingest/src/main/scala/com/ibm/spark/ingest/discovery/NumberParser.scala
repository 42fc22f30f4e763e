package com.ibm.spark.ingest.discovery

import java.text.ParsePosition
import java.util.Locale

import com.ibm.icu.text.{DecimalFormat, DecimalFormatSymbols, NumberFormat}
import com.ibm.icu.util.ULocale

/**
 * Strict locale-aware number parsing for the numeric converters: the whole value must be a number,
 * and grouping separators must stand where the locale puts them ("1,234" is 1234 in English, "1,5"
 * is no number there but 1.5 in German).
 */
private[discovery] object NumberParser {

  def numberFormat(locale: Locale,
                   decimalSeparator: Option[String],
                   groupingSeparator: Option[String],
                   groupingUsed: Option[Boolean],
                   integerOnly: Boolean): DecimalFormat = {
    val format = NumberFormat.getInstance(ULocale.forLocale(locale)).asInstanceOf[DecimalFormat]
    if (decimalSeparator.isDefined || groupingSeparator.isDefined) {
      val symbols: DecimalFormatSymbols = format.getDecimalFormatSymbols
      decimalSeparator.foreach(s => {
        symbols.setDecimalSeparatorString(s)
        symbols.setMonetaryDecimalSeparatorString(s)
      })
      groupingSeparator.foreach(s => {
        symbols.setGroupingSeparatorString(s)
        symbols.setMonetaryGroupingSeparatorString(s)
      })
      format.setDecimalFormatSymbols(symbols)
    }
    groupingUsed.foreach(format.setGroupingUsed)
    format.setParseStrict(true)
    format.setParseIntegerOnly(integerOnly)
    format.setParseBigDecimal(true)
    format
  }

  /**
   * The number the whole value stands for, or None when it is not (only) a number.
   */
  def parse(format: DecimalFormat, value: String): Option[Number] = {
    val position = new ParsePosition(0)
    val number = format.parse(value, position)
    if (number == null || position.getErrorIndex >= 0 || position.getIndex != value.length) None
    else Some(number)
  }

  /**
   * The exact value of a parsed number (ICU gives Long, BigInteger or one of two BigDecimal
   * classes), or None for NaN and infinity.
   */
  def toBigDecimal(number: Number): Option[java.math.BigDecimal] = number match {
    case d: java.math.BigDecimal => Some(d)
    case d: com.ibm.icu.math.BigDecimal => Some(d.toBigDecimal)
    case i: java.math.BigInteger => Some(new java.math.BigDecimal(i))
    case l @ (_: java.lang.Long | _: java.lang.Integer | _: java.lang.Short | _: java.lang.Byte) =>
      Some(java.math.BigDecimal.valueOf(l.longValue))
    case d if java.lang.Double.isNaN(d.doubleValue) || java.lang.Double.isInfinite(d.doubleValue) => None
    case d => Some(new java.math.BigDecimal(d.toString))
  }
}
