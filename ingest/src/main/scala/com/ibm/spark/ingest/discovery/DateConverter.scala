/*
 * Converts date strings to java.util.Date by way of a Double day count. getValueResult applies
 * prolog, passes the text to valueOf and turns the number back into a Date with fromCFDate. The
 * parser rejects values outside the CF days range by throwing ParseException.
 */
package com.ibm.spark.ingest.discovery

import java.text.{Format, ParseException}
import java.util.Date

import scala.util.matching.Regex

object DateConverter extends Serializable {
  /**
   * Matches an optional minus sign and three hyphen-separated digit groups, e.g. "-12-3-4", but
   * not "12/3/4".
   */
  val PARSER_PATTERN: Regex = """^(-?)(\d+)-(\d+)-(\d+)$""".r
}

class DateConverter(parameters: Map[String, Any], _formats: Array[String] = Array[String]()) extends DateTimeConverter[Date](parameters) {

  import DateConverter._

  protected val formats: Array[String] = parameters getOrElse("dateFormat", None) match {
    case None => _formats
    // A dateFormat parameter is appended after the caller's formats.
    case dateFormat: String => _formats :+ dateFormat
  }

  val parser: Parser[Date] = new Parser[Date] {
    /**
      * Parse the string value.
      *
      * @param value The String value to be parsed
      * @return The result
      *
      */
    override def parse(value: String): ParseResult = {
      new ParseResult {
        override def getFormat: Format = {
          null
        }

        override def getValue: Double = {
          try {
            // In discovery mode, only text matching PARSER_PATTERN reaches parseDate.
            if (discovery && !PARSER_PATTERN.pattern.matcher(value).matches) {
              throw new ParseException(value, 0)
            }
            val result: Double = DateTimeHelper.getInstance.parseDate(value)
            if (!DateTimeHelper.isInCFDaysRange(result)) {
              throw new ParseException(value, 0)
            }
            result
          } catch {
            // Turns number errors into ParseException, so callers catch a single exception type.
            case e: NumberFormatException =>
              throw new ParseException(value, 0)
          }
        }
      }
    }
  }

  override protected def getParser(): Parser[Date] = {
    parser
  }

  override protected def getStockPatterns(): Array[(Regex, Array[String])] = {
    Patterns.datePatterns
  }

  override def getType(): ValueType.ValueType = ValueType.DATE

  override protected def getInternal(date: Date): Double = {
    DateTimeHelper.getInstance.toCFDate(date)
  }

  override protected def preProcess(value: String): (DateTimePostProcessor, String) = {
    super.preProcessForBCE(value)
  }

  override def getValueResult(value: String, valueType: ValueType.ValueType): ValueResult[Date] = {
    new ValueResult[Date] {
      // Must stay declared before result: fields initialize in order, so a later `error = false`
      // would wipe out a failure recorded by convert.
      var error: Boolean = false
      var result: Date = convert

      private def convert: Date = {
        val _value: String = prolog(value)
        var _result: Date = null
        try {
          _result =
              // Null or empty text yields a null result with no error. getValue then returns None,
              // and discoverType still reports DATE.
              if (isEmpty(_value)) null
              else DateTimeHelper.getInstance.fromCFDate(valueOf(_value))
        } catch {
          // Only ParseException is caught and marked as an error; other exceptions propagate.
          case e: ParseException =>
            error = true
        }
        _result
      }

      override def getValue: Option[Date] = {
        Option(result)
      }

      override def isError: Boolean = error

      override def isOverflow: Boolean = false
    }
  }

}
