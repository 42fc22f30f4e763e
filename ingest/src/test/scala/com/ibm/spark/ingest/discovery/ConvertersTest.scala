/*
 * Tests value conversion and type discovery at their edges: Long overflow, number layouts set by
 * locale or by explicit separators, BC dates, and dates beyond the supported range. A shared
 * ValueConverter with no options handles the plain cases. Separate converters and TypeDiscoverer
 * instances carry locale, separator or date-format options. Each result wraps an Option from
 * getValue, and its isError and isOverflow flags tell the kinds of failure apart.
 */
package com.ibm.spark.ingest.discovery

import com.ibm.icu.util.{Calendar, GregorianCalendar}
import org.junit.Assert._
import org.junit.Test

class ConvertersTest {

  /**
   * Empty options and a LONG target; its toDate and toTimestamp are still used for the date cases
   * below.
   */
  private val converter = ValueConverter(Map[String, Any](), ValueType.LONG, Array[String]())

  @Test def longOverflowAndNumberLayouts(): Unit = {
    assertEquals(Some(Long.MaxValue), converter.toLong("9223372036854775807").getValue)
    // One past Long.MaxValue is flagged both as an error and as an overflow, and has no value.
    val over = converter.toLong("9223372036854775808")
    assertTrue(over.isError && over.isOverflow && over.getValue.isEmpty)
    val fraction = converter.toLong("1.5")
    // A fraction is an error but not an overflow.
    assertTrue(fraction.isError && !fraction.isOverflow)
    // discovery hands a whole number beyond Long to Double
    val discoverer = new TypeDiscoverer(Map[String, Any]("locale" -> "en-US"))
    assertEquals(ValueType.LONG, discoverer.discoverType("-42", ValueType.UNKNOWN))
    assertEquals(ValueType.DOUBLE, discoverer.discoverType("99999999999999999999", ValueType.UNKNOWN))
    // With en-US a comma groups thousands, so 1,234 is LONG, while 1,5 is no valid grouping and
    // stays STRING.
    assertEquals(ValueType.LONG, discoverer.discoverType("1,234", ValueType.UNKNOWN))
    assertEquals(ValueType.STRING, discoverer.discoverType("1,5", ValueType.UNKNOWN))
    assertEquals(ValueType.TIMESTAMP, discoverer.discoverType("2020-01-31 10:00:00", ValueType.UNKNOWN))
    // separators given as options
    val german = ValueConverter(Map[String, Any]("locale" -> "de-DE"), ValueType.DOUBLE, Array[String]())
    // With de-DE the dot groups and the comma is the decimal mark: 1.234,5 gives 1234.5.
    assertEquals(Some(1234.5), german.toDouble("1.234,5").getValue)
    val custom = ValueConverter(Map[String, Any]("decimalSeparator" -> ",", "groupingSeparator" -> " "), ValueType.DOUBLE, Array[String]())
    assertEquals(Some(1234.5), custom.toDouble("1 234,5").getValue)
  }

  @Test def bceAndOutOfRangeDates(): Unit = {
    val calendar = DateTimeHelper.getGregorianCalendar()
    calendar.setTime(converter.toDate("-0044-03-15").getValue.get)
    // In the BC era the year counts up from 1, so -0044 reads back as year 44 with era BC.
    assertEquals(GregorianCalendar.BC, calendar.get(Calendar.ERA))
    assertEquals(44, calendar.get(Calendar.YEAR))
    assertEquals(15, calendar.get(Calendar.DAY_OF_MONTH))
    // through a date format too, both before and after the format is the best match
    val dotted = ValueConverter(Map[String, Any]("dateFormat" -> "dd.MM.yyyy"), ValueType.DATE, Array[String]())
    for (_ <- 1 to 2) {
      calendar.setTime(dotted.toDate("-15.03.0044").getValue.get)
      assertEquals((GregorianCalendar.BC, 44, 15), (calendar.get(Calendar.ERA), calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_MONTH)))
    }
    // beyond the range of dates and timestamps: errors, in discovery as well
    assertTrue(converter.toDate("9999999-01-01").isError)
    assertTrue(converter.toTimestamp("9999999-01-01T00:00:00").isError)
    assertEquals(ValueType.STRING, new TypeDiscoverer(Map[String, Any]()).discoverType("9999999-01-01", ValueType.UNKNOWN))
  }
}
