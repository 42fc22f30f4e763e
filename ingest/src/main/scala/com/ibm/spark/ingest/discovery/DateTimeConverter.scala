package com.ibm.spark.ingest.discovery

import java.text.ParseException
import java.util

import com.ibm.spark.ingest.discovery.Discovery.Pattern
import Parser.ParseResult
import com.ibm.icu.text.{DateFormat, SimpleDateFormat}
import com.ibm.spark.ingest.discovery.DateTimeConverter.{BCE_POST_PROCESSOR, NO_OP_POST_PROCESSOR}
import com.ibm.spark.ingest.discovery.DateTimeHelper.getGregorianCalendar
import com.ibm.spark.ingest.discovery.DateTimeHelper.getInstance

import com.ibm.icu.util.{TimeZone}

import scala.collection.mutable
import scala.util.matching.Regex

trait DateTimePostProcessor extends Serializable {
  def postProcess(beforePostProcess: util.Date): util.Date
}

case class DateTimePattern(pattern: util.regex.Pattern, dateFormat: DateFormat) extends Serializable

object DateTimeConverter extends Serializable {
  val UTC = TimeZone.getTimeZone("UTC")

  val BCE_POST_PROCESSOR = new DateTimePostProcessor() {
    def postProcess(beforePostProcess: util.Date): util.Date = {
      // Negate the year, then let the helper adjust the resulting negative date.
      val dth = getInstance()
      val c = dth.getGregorianCalendar()
      c.setTime(beforePostProcess)
      // Year 44 becomes -44 here, and adjustNegativeDate then corrects the resulting negative
      // date.
      c.set(util.Calendar.YEAR, -1 * c.get(util.Calendar.YEAR))
      c.getTimeInMillis
      dth.adjustNegativeDate(c.getTime)
    }
  }

  val NO_OP_POST_PROCESSOR = new DateTimePostProcessor() {
    override def postProcess(beforePostProcess: util.Date) = beforePostProcess
  }
}

abstract class DateTimeConverter[T](parameters: Map[String, Any])
  extends ConverterSupport[T](parameters) {

  /**
   * A timeZone parameter that is neither absent nor a String throws a MatchError.
   */
  val timeZone = parameters.getOrElse("timeZone", None) match {
    case None => TimeZone.getTimeZone("UTC")
    case str: String => TimeZone.getTimeZone(str)
  }

  private var bestMatch: Option[DateTimePattern] = None   // The pattern or parser that last succeeded;
                                                          // tried first for the next value.
  private val discoveredPatterns = mutable.Map.empty[String, Long]

  protected override def prolog(value: String): String = {
    // Values that isEmpty accepts become null before any parsing is attempted.
    if (isEmpty(value)) return null
    value.trim
  }

  override def getPatterns(): Array[Pattern] = {
    discoveredPatterns.map {
      case (k, v) => new Pattern(k, v)
    }.toArray
  }

  protected def getStockPatterns(): Array[(Regex, Array[String])]

  protected def preProcess(value: String): (DateTimePostProcessor, String)

  /** Return the Double representation of the value.
    *
    * This routine 'learns' by trying the pattern or parser which last succeeded, assuming
    * that the next conversion is likely to be similar. In the optimal case only a pattern
    * or parser failure indicates the need to try other patterns or parsers to find an
    * appropriate match.
    */
  protected def valueOf(value: String): Double = {
    // The value may have a -ve sign adjustment for BCE. We remove this now, but will
    // correct the DateTime later on in the post processor
    val (postProcess, _value) = preProcess(value)

    // Parsers take the sign themselves and their results are never post-processed, so the '-'
    // removed for BCE is put back for them.
    val noPostProcessValue: String =
      if (BCE_POST_PROCESSOR == postProcess) "-" + _value else _value

    bestMatch match {
      case None => {
        // We don't have a good idea what we're doing. Iterate through the
        // various possibilities to find something workable.
        try {
          // Custom parser?
          valueOf(noPostProcessValue, getParser())
        } catch {
          // Fallback order is the custom parser, then the custom formats, then the stock patterns
          // and finally the parser again; the last two run only in discovery mode.
          case _: ParseException =>
            try {
              // Custom pattern...
              valueOf(_value, formats, postProcess)
            } catch {
              case pe: ParseException =>
                // Discovery?
                if (!discovery) throw pe

                try {
                  // Stock pattern
                  valueOf(_value, getStockPatterns(), postProcess)
                } catch {
                  case spe: ParseException =>
                    if (!discovery) throw spe
                    valueOf(noPostProcessValue, getParser())
                }
            }
        }
      }
      case Some(m) => {
        // We previously had a best match.
        val pattern = m.pattern
        // A null regex marks a best match found by a parser or a custom format; only stock-pattern
        // matches carry a regex.
        if (pattern == null) {
          // ... for a parser.
          try {
            val dateFormat = m.dateFormat
            var date = dateFormat.parse(_value)

            date = postProcess.postProcess(date)
            // Every DateFormat stored in bestMatch is a SimpleDateFormat, so this cast holds.
            addDiscoveredPattern(dateFormat.asInstanceOf[SimpleDateFormat].toPattern)

            return getInternal(date)
          } catch {
            case _: Exception => // Restart the guessing game...
          }
        } else {
          // ... for a pattern.
          try {
            if (pattern.matcher(_value).matches) {
              val dateFormat = m.dateFormat
              var date = dateFormat.parse(_value)

              date = postProcess.postProcess(date)
              addDiscoveredPattern(dateFormat.asInstanceOf[SimpleDateFormat].toPattern)

              return getInternal(date)
            }
          } catch {
            case _: Exception => // Restart the guessing game...
          }
        }

        // Forgetting the best match before recursing sends the retry through the None branch, so
        // the recursion is at most one level deep.
        bestMatch = None
        valueOf(value)
      }
    }
  }

  private def valueOf(value: String, parser: Parser[T]): Double = {
    val parseResult: ParseResult[T] = parser.parse(value)
    val simpleDateFormat: SimpleDateFormat = parseResult.getFormat.asInstanceOf[SimpleDateFormat]
    if (simpleDateFormat != null) {
      addDiscoveredPattern(simpleDateFormat.toPattern)
      bestMatch = Some(DateTimePattern(null, simpleDateFormat))
    }
    parseResult.getValue
  }

  protected def getParser(): Parser[T]

  private def valueOf(value: String, formats: Array[String], postProcess: DateTimePostProcessor): Double = {
    // The first format that parses wins, so the order of formats decides between ambiguous
    // layouts.
    for (format <- formats) {
      val dateFormat = createDateFormat(format, timeZone)
      try {
        var date = dateFormat.parse(value)

        date = postProcess.postProcess(date)
        addDiscoveredPattern(format)
        bestMatch = Some(DateTimePattern(null, dateFormat))

        return getInternal(date)
      } catch {
        case _: Exception => // Keep trying...
      }
    }

    // Offset 0 only signals that no format fitted; the caller catches this to move on to the next
    // strategy.
    throw new ParseException(value, 0)
  }

  private def valueOf(value: String, patterns: Array[(Regex, Array[String])], postProcess: DateTimePostProcessor): Double = {
    for ((pattern, formats) <- patterns) {
      // The regex must match the whole value before any of its formats are tried.
      if (pattern.pattern.matcher(value).matches) {
        for (format <- formats) {
          val dateFormat = createDateFormat(format, timeZone)
          try {
            var date = dateFormat.parse(value)
            (locale.getLanguage, format) match {
              case ("es", "E") =>
                // For Spanish day-of-the-week only formats, parse with the JDK formatter instead.
                val jdkFormatter = new java.text.SimpleDateFormat(format, locale)
                date = jdkFormatter.parse(value)
              case _ => // Nothing special to know
            }

            date = postProcess.postProcess(date)
            addDiscoveredPattern(format)
            bestMatch = Some(DateTimePattern(pattern.pattern, dateFormat))

            return getInternal(date)
          } catch {
            case _: Exception => // Keep trying...
          }
        }
      }
    }

    throw new ParseException(value, 0)
  }

  protected def getInternal(date: util.Date): Double

  private def addDiscoveredPattern(format: String): Unit = {
    if (!discovery) return
    // Counts are kept per format string, so three successful parses with "yyyy-MM-dd" record 3.
    val count = discoveredPatterns.getOrElse(format, 0L)
    discoveredPatterns(format) = count + 1L
  }

  protected def createDateFormat(format: String, timeZone: TimeZone): DateFormat = {
    val dateFormat = new SimpleDateFormat(format, locale)
    val c = getGregorianCalendar()
    c.setTimeZone(timeZone)
    dateFormat.setCalendar(c)
    // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over,
    // which lets the next format be tried.
    dateFormat.setLenient(false)
    dateFormat
  }

  /** Prepares for BCE dates by POST_PROCESSING the date to move it by the correct number of years.
    * Also strips any '-' sign from the beginning of the value as SimpleDateFormat will not be
    * expecting this.
    *
    * @param value to be checked for a leading '-' sign indicating BCE
    */
  protected def preProcessForBCE(value: String): (DateTimePostProcessor, String) =
    // A leading '-' selects the BCE post-processor and is stripped, so "-0044-03-15" becomes
    // (BCE_POST_PROCESSOR, "0044-03-15"); null or empty input gets the no-op processor and is
    // returned unchanged.
    if (value != null && value.length() > 0 && value.charAt(0) == '-') (BCE_POST_PROCESSOR, value.substring(1))
    else (NO_OP_POST_PROCESSOR, value)

}
