/*
 * Parses strings into java.sql.Timestamp using the DateTimeConverter machinery. A
 * "timestampFormat" parameter is appended to the given formats, and the stock regex patterns come
 * from Patterns.timestampPatterns. The fallback parser delegates to DateTimeHelper and yields a
 * Double in the CF-time representation. getValueResult turns that Double back into a Timestamp.
 */
package com.ibm.spark.ingest.discovery

import java.sql.Timestamp
import java.text.{Format, ParseException}
import java.util.Date

import scala.util.matching.Regex

class TimestampConverter(parameters: Map[String,Any], _formats: Array[String] = Array()) extends DateTimeConverter[java.sql.Timestamp](parameters) {
  /**
   * A timestampFormat value that is neither absent nor a String matches neither case and throws a
   * MatchError.
   */
  protected val formats = parameters.getOrElse("timestampFormat", None) match {
    case None     => _formats
    case t: String => _formats :+ t
  }

  val parser = new Parser[java.sql.Timestamp] {
    def parse(value: String): ParseResult = new ParseResult {
      override def getFormat: Format = null
      // Out-of-range results and NumberFormatException both become a ParseException, so callers
      // only need to handle a single failure type.
      override def getValue: Double = {
        try {
          val result = DateTimeHelper.getInstance().parseTimestamp(value)
          if (DateTimeHelper.isInCFSecondsRange(result))
            result
          else
            throw new ParseException(value, 0)
        }
        catch {
          case e: NumberFormatException => throw new ParseException(value, 0)
        }
      }
    }
  }

  override protected def getParser: Parser[Timestamp] = parser

  override protected def getStockPatterns: Array[(Regex, Array[String])] = Patterns.timestampPatterns

  override def getType: ValueType = ValueType.TIMESTAMP

  override protected def getInternal(date: Date): Double = DateTimeHelper.getInstance().toCFTimeTimestamp(date);

  override protected def preProcess(value: String): (DateTimePostProcessor, String) = super.preProcessForBCE(value)

  override def getValueResult(value: String, valueType: ValueType): ValueResult[Timestamp] =
    new ValueResult[java.sql.Timestamp] {
      private var error = false
      // convert runs during construction. A ParseException sets error and leaves result null,
      // while an empty input gives null without an error, so getValue returns None in both cases.
      private var result: java.sql.Timestamp = convert

      private def convert: java.sql.Timestamp = {
        val v = prolog(value)
        try {
          if (isEmpty(v)) null
          else
            new java.sql.Timestamp(DateTimeHelper.getInstance().fromCFTimeTimestamp(valueOf(v)).getTime)
        } catch {
          case _: ParseException =>
            error = true
            null
        }
      }

      override def getValue: Option[Timestamp] = result match {
        case null => None
        case _ => Option(result)
      }

      override def isError: Boolean = error

      override def isOverflow: Boolean = false

    }
}
