package com.ibm.spark.ingest.discovery

import java.sql.{Timestamp, Time}
import java.text.{ParseException, NumberFormat, DecimalFormat}
import java.util.{Date, Locale}

import com.ibm.icu.text.SimpleDateFormat
import com.ibm.icu.util.{Calendar, TimeZone, GregorianCalendar}

/**
 * Object for static methods for date/time conversions and constants
 */
object DateTimeHelper {

  private val YEAR_ZERO = "^0000.*"

  /**
   * These are average lengths: 365.25 / 12 = 30.4375 days, so msPerMonth = 2,629,800,000 ms.
   */
  private val dPerMonth: Double = 30.4375
  private val dPerYear: Double = 365.25

  private val msPerSec = 1000
  private val msPerMin = msPerSec * 60
  private val msPerHour = msPerMin * 60
  private val msPerDay = msPerHour * 24
  private val msPerWeek = msPerDay * 7
  private val msPerMonth = msPerDay * dPerMonth
  private val msPerYear = msPerDay * dPerYear

  /**
   * This is 86,400, the divisor that turns the CF second limits into day limits.
   */
  private val secondsPerDay = msPerDay / msPerSec

  val MAX_CF_SECONDS = 157722624424800.000
  val MAX_CF_DAYS = MAX_CF_SECONDS / secondsPerDay
  val MIN_CF_SECONDS = -157850104212564.000
  val MIN_CF_DAYS = MIN_CF_SECONDS / secondsPerDay
  private val GREGORIAN_ZERO_DATE = -62135769600000.000 + (2 * msPerDay)

  /**
   * SimpleDateFormat and DecimalFormat hold mutable parse state, so each thread gets its own
   * DateTimeHelper and its own formatter set; share an instance across threads only through
   * getInstance.
   */
  private val threadSafeInstance = new ThreadLocal[DateTimeHelper]() {
    override protected def initialValue: DateTimeHelper = new DateTimeHelper()
  }

  def isInCFSecondsRange(cfSeconds: Double): Boolean = {
    MAX_CF_SECONDS >= cfSeconds && MIN_CF_SECONDS <= cfSeconds
  }

  def isInCFDaysRange(cfDays: Double): Boolean = {
    MAX_CF_DAYS >= cfDays && MIN_CF_DAYS <= cfDays
  }

  def getInstance(): DateTimeHelper = {
    threadSafeInstance.get()
  }

  def createSimpleDateFormat(pattern: String, locale: Locale): SimpleDateFormat = {
    val format = new SimpleDateFormat(pattern, locale)
    standardizeFormat(format)
  }

  def createSimpleDateFormat(pattern: String): SimpleDateFormat = {
    val format = new SimpleDateFormat(pattern)
    standardizeFormat(format)
  }

  def createSimpleDateFormat(): SimpleDateFormat = {
    val format = new SimpleDateFormat()
    standardizeFormat(format)
  }

  def getGregorianCalendar(): GregorianCalendar = {
    val c: GregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"))
    // A change date of Long.MinValue means no Julian cutover, so the calendar is proleptic
    // Gregorian for every instant, including BC dates.
    c.setGregorianChange(new Date(Long.MinValue))
    c.setFirstDayOfWeek(Calendar.MONDAY)
    // Monday as first day and at least four days in week one are the ISO-8601 week rules.
    c.setMinimalDaysInFirstWeek(4)
    c
  }

  private def standardizeFormat(formatter: SimpleDateFormat): SimpleDateFormat = {
    formatter.setCalendar(getGregorianCalendar)
    // Non-lenient parsing rejects out-of-range fields such as month 13 or hour 24 with a
    // ParseException instead of rolling them over, and the callers use that exception to switch to
    // numeric parsing.
    formatter.setLenient(false)
    formatter
  }

  def convertFromCFTimeTimestamp(d: Double): Double = {
    d * msPerSec
  }

  def convertFromCFDate(d: Double): Double = {
    d * msPerDay
  }

  def convertToCFTimeTimestamp(d: Double): Double = {
    d / msPerSec
  }

  def convertToCFDate(d: Double): Double = {
    d / msPerDay
  }

  def convertToWeeks(ms: Double): Double = {
    ms / msPerWeek
  }

  def convertToMonths(ms: Double): Double = {
    ms / msPerMonth
  }

  def convertToYears(ms: Double): Double = {
    ms / msPerYear
  }

  def convertToHours(d: Double): Double = {
    d / msPerHour
  }

  def convertToMinutes(d: Double): Double = {
    d / msPerMin
  }
}

/**
 * A helper class that provides multiple methods for date/time conversions/parsing (i.e CF, time strings,
 * timestamp strings, etc.)
 *
 * CF stands for climate and forecast.
 *
 */
class DateTimeHelper private () {

  /**
   * With "yy", a four-digit year is taken literally, and a two-digit year is placed in the
   * format's century window.
   */
  private val inputDateFormat = DateTimeHelper.createSimpleDateFormat("yy-MM-dd")
  private val esriDateFormat = DateTimeHelper.createSimpleDateFormat("yyyyMMdd")
  private val outputDateFormat = DateTimeHelper.createSimpleDateFormat("yyyy-MM-dd")
  private val timeFormat = DateTimeHelper.createSimpleDateFormat("HH':'mm':'ss")
  private val outputTimestampFormat = DateTimeHelper.createSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
  private val outputTimestampFormatForSql = DateTimeHelper.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss")

  private val timeNumberFormat: DecimalFormat = getNumberFormat("00.###")
  private val timestampNumberFormat: DecimalFormat = getNumberFormat("###.###")

  def convertToTimeStamp(value: String) : Timestamp = {
    val date = outputTimestampFormat.parse(value)
    val time = outputTimestampFormatForSql.format(date)
    // Timestamp.valueOf needs a space rather than 'T' between date and time, so the text is
    // reformatted first. Any fraction of a second is dropped.
    Timestamp.valueOf(time)
  }

  def convertToTime(value: String) : Time = {
    Time.valueOf(value)
  }

  def convertToDate(value: String) : java.sql.Date = {
    java.sql.Date.valueOf(value)
  }

  /**
   * return DecimalFormat with the provided format
   *
   * @param pattern numeric format
   * @return DecimalFormat being used
   *
   */
  private def getNumberFormat(pattern: String): DecimalFormat = {
    // Fixing en_US guarantees '.' as the decimal separator whatever the default locale is.
    val format: DecimalFormat = NumberFormat.getInstance(new Locale("en","US")).asInstanceOf[DecimalFormat]
    format.setDecimalSeparatorAlwaysShown(false)
    format.applyLocalizedPattern(pattern)
    // With zero minimum integer digits, 0.25 prints as ".25", ready to append directly after the
    // seconds.
    format.setMinimumIntegerDigits(0)
    // The empty negative prefix keeps a minus sign out of the appended fraction text.
    format.setNegativePrefix("")
    format
  }

  /**
   * Parse time this can be formatted as either a double or as a time string
   *
   * @param s time string
   * @return A Double representing the number of seconds since the start of the day.
   *
   */
  def parseTime(s: String): Double = {
    try {
      DateTimeHelper.convertToCFTimeTimestamp(parseTimeImpl(s))
    } catch {
      case e: ParseException => {
        val doubleForm = s.toDouble
        // The negated comparisons also reject NaN. The accepted range is seconds in [0, 86400),
        // and a non-numeric string throws NumberFormatException instead.
        if (!(doubleForm >= 0) || !(doubleForm < DateTimeHelper.secondsPerDay))
          throw new ParseException("Could not parse string " + s + ": out of range", 0)
        return doubleForm

      }
    }
  }

  /**
   * Parse a time string of the form HH:mm:ss with an optional fraction of a second and time zone
   *
   * @param s time string
   * @return A Double representing the number of milliseconds since the start of the day.
   *
   */
  private def parseTimeImpl(s: String): Double = {
    var retVal = 0.0
    try {
      val d: Date = timeFormat.parse(s)
      val pos: Int = endOfNormalTime(s)
      val adjust: Double = if (pos > 0) calculateAdjustment(s,pos,false) else 0
      // The cast to Long truncates any fractional millisecond toward zero.
      d.setTime((d.getTime() + adjust).asInstanceOf[Long])
      retVal = d.getTime
    }
    catch {
      case e: ParseException => {
        // Hour 24 fails the non-lenient HH parse, so end-of-day "24:00:00" is handled here and
        // maps to 86,400,000 ms plus any fraction or offset.
        if (!s.contains("24:00:00")) throw new ParseException("Unable to parse " + s + " as time", 0)
        val endPos: Int = endOfNormalTime(s)
        if (endPos < 0) retVal = DateTimeHelper.msPerDay
        else {
          val d: Date = getDate(DateTimeHelper.msPerDay)
          val adjust: Double = if (endPos > 0) calculateAdjustment(s,endPos,false) else 0
          retVal = d.getTime() + adjust
        }
      }
    }
    retVal
  }

  /**
   * Parse a date string of the form yy-MM-dd or the double representation of a date
   *
   * @param s date string or double representation of a date as a String
   * @return A Double representing the number of days since Jan 1, 1970.
   *
   */
  def parseDate(s: String): Double = {
    try {
      DateTimeHelper.convertToCFDate(parseDateImpl(s, inputDateFormat))
    } catch {
      case pe: ParseException => {
        // Fall back to double form if there was a ParseException.
        val cfDays = s.toDouble
        // The numeric fallback is already in days and must lie between MIN_CF_DAYS and
        // MAX_CF_DAYS.
        if (!DateTimeHelper.isInCFDaysRange(cfDays))
          throw new ParseException("Not a valid number of days.", 0)
        cfDays
      }
    }
  }

  /**
   * Parse date in string format yyyyMMdd or as a number of milliseconds
   *
   * @param s date string
   * @return A Double representing the number of days since Jan 1, 1970.
   *
   */
  def parseEsriDate(s: String): Double = {
    try {
      DateTimeHelper.convertToCFDate(parseDateImpl(s, esriDateFormat))
    } catch {
      case pe: ParseException => {
        val milliseconds = s.toDouble
        // The numeric form is in milliseconds, so 86,400,000 becomes 1.0 day.
        val cfDays = milliseconds / DateTimeHelper.msPerDay
        if (!DateTimeHelper.isInCFDaysRange(cfDays))
          throw new ParseException("Not a valid number of days.", 0)
        cfDays
      }
    }
  }

  def asDate(s: String): Date = {
    DateTimeHelper.getInstance._parseDateImpl(s, inputDateFormat)
  }

  def asTimestamp(s: String): Timestamp = {
    // CF seconds are converted to milliseconds, and the cast truncates toward zero.
    new Timestamp(DateTimeHelper.convertFromCFTimeTimestamp(DateTimeHelper.getInstance().parseTimestamp(s)).toLong)
  }

  def _parseDateImpl(s: String, dateFormat: SimpleDateFormat): Date = {
    // Any string beginning with "0000" is refused as a ParseException, because the era-based
    // Gregorian year field has no year zero.
    if (s.matches(DateTimeHelper.YEAR_ZERO))
      throw new ParseException("Cannot parse year 0000.", 0)

    var d: Date = null
    // A leading "-" marks a negative year. The rest is parsed normally and the year is then
    // negated.
    if (s.startsWith("-")) {
      val s2: String = s.substring(1)
      d = dateFormat.parse(s2)
      val c: GregorianCalendar = getGregorianCalendar
      c.setTime(d)
      //to get the actual era you must multiply by -1
      c.set(Calendar.YEAR, c.get(Calendar.YEAR) * -1)
      // Calling getTimeInMillis makes the calendar recompute the instant from the changed YEAR
      // field before getTime reads it.
      c.getTimeInMillis
      d = c.getTime
    }
    else {
      d = dateFormat.parse(s)
    }

    // Instants before GREGORIAN_ZERO_DATE are BC dates and have their year moved by one in
    // adjustNegativeDate.
    if (d.getTime < DateTimeHelper.GREGORIAN_ZERO_DATE) {
      d = adjustNegativeDate(d)
    }
    d
  }

  /**
   * Parse a date string with the given format
   *
   * @param s date string
   * @return A Double representing the number of milliseconds since Jan 1, 1970.
   *
   */
  private def parseDateImpl(s: String, dateFormat: SimpleDateFormat): Double = {
    _parseDateImpl(s,dateFormat).getTime
  }

  def adjustNegativeDateIfNeeded(originalDate: Date): Date = {
    if (originalDate.getTime < DateTimeHelper.GREGORIAN_ZERO_DATE) {
      adjustNegativeDate(originalDate)

    } else {
      originalDate
    }
  }

  /**
   * Parse timestamp which can either be in double format or in yyyy-mm-ddThh:mm:ss format
   * @param s a string to parse as a time stamp
   * @return time stamp in double format
   *
   */
  def parseTimestamp(s: String): Double = {
    try {
      val split: Array[String] = s.split("T")
      DateTimeHelper.convertToCFTimeTimestamp(parseDateImpl(split(0),inputDateFormat) + parseTimeImpl(split(1)))
    } catch {
      // A malformed date or time part is rethrown as is. Other failures, such as a missing "T"
      // making split(1) fail, fall through to the numeric-seconds form.
      case pe: ParseException => throw pe
      case e: Exception => {
        //try to parse as double
        val cfSeconds = s.toDouble
        if (! DateTimeHelper.isInCFSecondsRange(cfSeconds)) {
          throw new ParseException("Timestamp value is out of range.", 0)
        }
        cfSeconds
      }
    }
  }

  /**
   * Given a string representation of a time return the position in the string where
   * the time definition ends and the time zone definition begins.
   *
   * @param str a string representation of a time.
   * @return the location of the "+","-", or "." character or -1 if none is found.
   *
   */
  private def endOfNormalTime(str: String): Int = {
    var current: Char = 0
    // The scan starts at index 1, so a sign in the first character is never taken as the start of
    // an offset or fraction.
    var i: Int = 1
    while (i < str.length) {
      {
        current = str.charAt(i)
        if (current == '+' || current == '-' || current == '.')  return i

      }
      i += 1
    }
    -1 //not found
  }

  def getTime(timestamp: Double): Double = {

    // The % operator keeps the dividend's sign, so a timestamp before 1970 gives a negative time
    // of day.
    timestamp % DateTimeHelper.msPerDay
  }

  /**
   * Given a double that is the number of seconds between a time and Jan 1, 1970
   * return the string representation of the time.
   *
   * @param d the number of seconds since Jan 1, 1970
   * @return the string representation of the time.
   *
   */
  def cfToTime(d: Double): String = {
    // Out-of-range input returns an empty string rather than throwing.
    if (DateTimeHelper.isInCFSecondsRange(d)) doubleToTime(DateTimeHelper.convertFromCFTimeTimestamp(d)) else ""
  }

  /**
   * Given a double that is the number of days between a date and Jan 1, 1970
   * return the string representation of the date.
   *
   * @param d the number of days since Jan 1, 1970
   * @return the string representation of the date.
   *
   */
  def cfToDate(d: Double): String = {
    if (DateTimeHelper.isInCFDaysRange(d)) doubleToDate(DateTimeHelper.convertFromCFDate(d)) else ""
  }

  /**
   * Given a double that is the number of seconds between a time stamp and Jan 1, 1970
   * return the string representation of the timestamp.
   *
   * @param d the number of seconds since Jan 1, 1970
   * @return the string representation of the timestamp.
   *
   */
  def cfToTimestamp(d: Double): String = {
    if (DateTimeHelper.isInCFSecondsRange(d)) doubleToTimestamp(DateTimeHelper.convertFromCFTimeTimestamp(d)) else ""
  }

  /**
   * Start at position start in the string str and calculate the number of milliseconds ahead or
   * behind UTC that the time represented by the string is.
   *
   * @param source the string representation of the time.
   * @param start the position in the string to start the calculation.
   * @param fractionNotAllowed true if a fraction of a second is not allowed at this position.
   * @return the number of milliseconds ahead or behind UTC that the string is.
   *
   */
  private def calculateAdjustment(source: String, start: Int, fractionNotAllowed: Boolean): Double = {
    source.charAt(start) match {
      case 'Z' => {
        0.0 //"Zulu" time or UTC -- no adjustment to time
      }
      case '+' => {
        // An offset ahead of UTC is subtracted to get UTC: "10:00:00+02:00" gives 36,000,000 -
        // 7,200,000 = 28,800,000 ms (08:00 UTC).
        calculateTZDAdjustment(source, start, -1)
      }
      case '-' => {
        calculateTZDAdjustment(source, start, 1)
      }
      case '.' => {
        if (fractionNotAllowed)
          throw new ParseException("Invalid format for " + source, start)
        calculateFractionalSeconds(source, start)
      }
      case _ => {
        throw new ParseException("Unable to parse " + source, start)
      }
    }
  }

  /**
   * Calcualate the number of milliseconds ahead or behind UTC that the time represented by
   * the string is.  This method assumes a TZD of the form hh:mm.
   *
   * @param source the string representation of the TZD part of a date or time
   * @param _pos the position in the string to start the calculation.
   * @param sign either 1 or -1 to indicate the sign of the time adjustment.
   * @return the number of milliseconds ahead or behind UTC that the time representation is.
   *
   */
  private def calculateTZDAdjustment(source: String, _pos: Int, sign: Int): Double = {
    var pos = _pos
    var start: Int = 0
    var hrs: Double = 0
    var mins: Double = 0

    if (pos >= source.length || source.charAt(pos) == 'Z') return 0.0

    //process the hrs field
    start = pos + 1
    pos += 1
    while (pos < source.length && source.charAt(pos) != ':' && pos - start < 2) {
      {
        if (!Character.isDigit(source.charAt(pos))) throw new ParseException("Invalid symbol " + source.charAt(pos) + " in input " + source + " at " + pos, pos)
        pos += 1
      }
    }
    if (pos >= source.length) throw new ParseException("Invalid format for " + source, pos)
    hrs = source.substring(start, pos).toDouble
    pos += 1 //advance past the ':'
    start = pos

    while (pos < source.length && Character.isDigit(source.charAt(pos))) {
      {
        if (!Character.isDigit(source.charAt(pos))) throw new ParseException("Invalid symbol " + source.charAt(pos) + " in input " + source + " at " + pos, pos);
        pos += 1
      }
    }
    mins = source.substring(start, pos).toDouble

    // Hours 0..13 with minutes 0..59 are allowed, plus exactly 14:00; "+05:30" gives -(5 *
    // 3,600,000 + 30 * 60,000) = -19,800,000 ms.
    if (hrs < 0 || mins < 0 || hrs >= 14 || mins >= 60) {
      if (hrs != 14 || mins != 0)
        throw new ParseException("Hours or minutes in date time TZD field out of range.", start)
    }
    sign * (hrs * DateTimeHelper.msPerHour + mins * DateTimeHelper.msPerMin)
  }

  /**
   * Given a string of the form ".dddZ" change it to a double that is the number of milliseconds
   * that the string represents.
   *
   * @param source the string with an embedded fraction of a second
   * @param start the position in the string where the fraction of a second begins.
   * @return the number of milliseconds that is the fraction of a second
   *
   */
  private def calculateFractionalSeconds(source: String, start: Int): Double = {
    var frac: Double = 0
    var pos: Int = start + 1
    while (pos < source.length && Character.isDigit(source.charAt(pos))) {
      {
        pos += 1
      }
    }
    // The substring keeps the leading '.', so ".250" becomes 0.25 * 1000 = 250 ms.
    frac = DateTimeHelper.msPerSec * source.substring(start, pos).toDouble
    // fractionNotAllowed is true here, so a second '.' after the fraction is rejected, while a
    // following 'Z' or offset is still applied.
    frac + (if (pos < source.length) calculateAdjustment(source, pos, true) else 0)
  }

  /**
   * Given a double that is the number of milliseconds between a time and Jan 1, 1970
   * return the string representation of the date.
   *
   * @param d the number of milliseconds since Jan 1, 1970
   * @return the string representation of the date.
   *
   */
  def doubleToDate(d: Double): String = {
    // Dates before GREGORIAN_ZERO_DATE are printed with a leading "-", because the pattern has no
    // era field.
    if ( d < DateTimeHelper.GREGORIAN_ZERO_DATE) "-" + outputDateFormat.format(getDate(d)) else outputDateFormat.format(getDate(d))
  }

  /**
   * Given the number of milliseconds since Jan 1, 1970 return the date cooresponding to that
   * as expressed using the Gregorian callendar.
   *
   * @param d number of milliseconds since Jan 1, 1970
   * @return the corresponding date.
   *
   */
  private def getDate(d: Double): Date = {
    val c: GregorianCalendar = getGregorianCalendar
    c.setTimeInMillis(d.asInstanceOf[Long])
    c.getTime
  }

  /**
   * Given the number of milliseconds since Jan 1, 1970 return the time of day
   * as a string.
   *
   * @param _d number of milliseconds since Jan 1, 1970.
   * @return the string representation of the time of day.
   *
   */
  def doubleToTime(_d: java.lang.Double): String = {
     var d: java.lang.Double = _d
    val sb: StringBuilder = new StringBuilder
    // Rounds half up to a whole millisecond before the seconds are formatted and the remainder is
    // taken.
    d = Math.floor(d + 0.5)
    sb.append(timeFormat.format(getDate(d)))
    d %= DateTimeHelper.msPerSec
    // Before 1970 the remainder is negative, so 1 + d / 1000 gives the forward fraction: -250 ms
    // becomes 0.75 and prints as ".75".
    if (d != 0) if (d < 0) sb.append(timeNumberFormat.format(1 + d / DateTimeHelper.msPerSec))
    else sb.append(timeNumberFormat.format(d / DateTimeHelper.msPerSec))
    sb.toString
  }

  /**
   * Given a double that is the number of milliseconds since the start of Jan 1, 1970
   * convert it to a timestamp of the form yyyy-mm-ddThh:mm:ss where hh is the hour expressed
   * with a 24 hour clock with no time zone adjustment.
   *
   * @param _d the number of milliseconds since the start of Jan 1, 1970
   * @return the string representation of the timestamp
   *
   */
  def doubleToTimestamp(_d: Double): String = {
    var d = _d
    val sb: StringBuilder = new StringBuilder
    d = Math.floor(d + 0.5)
    if (d < DateTimeHelper.GREGORIAN_ZERO_DATE)
      sb.append("-")
    sb.append(outputTimestampFormat.format(d.asInstanceOf[Long]))
    // Same fraction handling as doubleToTime. A value of 1,500 ms appends ".5" after the
    // whole-second text.
    if (d % DateTimeHelper.msPerSec != 0) if (d < 0) sb.append(timestampNumberFormat.format(1 + d % DateTimeHelper.msPerSec / DateTimeHelper.msPerSec))
    else sb.append(timestampNumberFormat.format(d % DateTimeHelper.msPerSec / DateTimeHelper.msPerSec))
    sb.toString
  }

  /**
   * Adjusts an ICU date so that it coorectly represents a BC date.
   *
   * @param d a date representind a BC date with ICU representation
   * @return an adjusted date that represents an IOS 8601 BC date.
   *
   */
  def adjustNegativeDate(d: Date): Date = {
    val gc : GregorianCalendar = getGregorianCalendar()
    gc.setTime(d)
    // Decrementing year 1 would give year 0, which the era-based year field cannot hold, so the
    // date is set to AD year 1 instead.
    if (gc.get(Calendar.YEAR) == 1) {
      gc.set(Calendar.ERA,GregorianCalendar.AD)
      gc.set(Calendar.YEAR,1)
    }else{
      gc.set(Calendar.YEAR, gc.get(Calendar.YEAR) - 1)
    }
    gc.getTime
  }

  def fromCFDate(cfDate: Double): Date = {
    val c: GregorianCalendar = getGregorianCalendar
    c.set(1970, 0, 1, 0, 0, 0)
    c.set(Calendar.MILLISECOND, 0)
    c.setTimeInMillis(DateTimeHelper.convertFromCFDate(cfDate).asInstanceOf[Long])
    return c.getTime
  }

  def fromCFTimeTimestamp(cfTime: Double): Date = {
    val c: GregorianCalendar = getGregorianCalendar
    c.set(1970, 0, 1, 0, 0, 0)
    c.set(Calendar.MILLISECOND, 0)
    c.setTimeInMillis(DateTimeHelper.convertFromCFTimeTimestamp(cfTime).asInstanceOf[Long])
    c.getTime
  }

  def toCFDate(date: Date): Double = {
    DateTimeHelper.convertToCFDate(date.getTime)
  }

  def toCFTimeTimestamp(date: Date): Double = {
    DateTimeHelper.convertToCFTimeTimestamp(date.getTime)
  }

  def getGregorianCalendar(): GregorianCalendar = {
    DateTimeHelper.getGregorianCalendar
  }
}
