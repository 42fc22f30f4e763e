/*
 * Keeps two ordered tables of regex and format pairs, one for dates and one for timestamps. Each
 * regex is anchored with ^ and $, so it screens the whole value before any of its formats is
 * tried. The tables are immutable vals, and the object extends Serializable.
 */
package com.ibm.spark.ingest.discovery

import scala.util.matching.Regex

/**
 * The stock layouts of dates and timestamps tried in discovery: a regex the whole value must match,
 * then the ICU formats that may read it, in order (month-first before day-first with slashes,
 * day-first before month-first with dashes).
 */
object Patterns extends Serializable {

  /**
   * Three or more letters of any script, with an optional trailing dot, so "Jan", "Jan." and
   * "January" all pass; the regex does not check that the letters name a month.
   */
  private val MONTH_NAME = """\p{L}{3,}\.?"""

  /**
   * Separator, digit counts and letters keep these regexes apart, so a value matches at most one
   * entry. For an ambiguous value such as "03/04/2020", only the order of that entry's formats
   * decides which reading is tried first.
   */
  val datePatterns: Array[(Regex, Array[String])] = Array(
    // 2020-01-31, 2020/01/31, 2020.01.31
    ("""^\d{4}-\d{1,2}-\d{1,2}$""".r, Array("yyyy-MM-dd")),
    ("""^\d{4}/\d{1,2}/\d{1,2}$""".r, Array("yyyy/MM/dd")),
    ("""^\d{4}\.\d{1,2}\.\d{1,2}$""".r, Array("yyyy.MM.dd")),
    // 01/31/2020, 31/01/2020, 01/31/20
    ("""^\d{1,2}/\d{1,2}/\d{4}$""".r, Array("MM/dd/yyyy", "dd/MM/yyyy")),
    ("""^\d{1,2}/\d{1,2}/\d{2}$""".r, Array("MM/dd/yy", "dd/MM/yy")),
    // 31.01.2020, 31.01.20
    ("""^\d{1,2}\.\d{1,2}\.\d{4}$""".r, Array("dd.MM.yyyy")),
    ("""^\d{1,2}\.\d{1,2}\.\d{2}$""".r, Array("dd.MM.yy")),
    // 31-01-2020, 01-31-2020
    ("""^\d{1,2}-\d{1,2}-\d{4}$""".r, Array("dd-MM-yyyy", "MM-dd-yyyy")),
    // 31-Jan-2020, 31 Jan 2020, 31 January 2020 (ICU reads short and full month names alike)
    (("""^\d{1,2}-""" + MONTH_NAME + """-\d{4}$""").r, Array("dd-MMM-yyyy")),
    (("""^\d{1,2} """ + MONTH_NAME + """ \d{4}$""").r, Array("d MMM yyyy")),
    // Jan 31, 2020, January 31, 2020
    (("""^""" + MONTH_NAME + """ \d{1,2}, \d{4}$""").r, Array("MMM d, yyyy"))
  )

  /**
   * The offset regex accepts "Z", "+01:00" or "+0100", which is why two formats follow, XXX for
   * the colon form and XX for the form without it. The AM/PM entries take up to four letters with
   * optional dots, such as "PM" or "p.m.".
   */
  val timestampPatterns: Array[(Regex, Array[String])] = Array(
    // 2020-01-31 10:00:00, 2020-01-31 10:00:00.123, 2020-01-31 10:00
    ("""^\d{4}-\d{1,2}-\d{1,2} \d{1,2}:\d{2}:\d{2}$""".r, Array("yyyy-MM-dd HH:mm:ss")),
    ("""^\d{4}-\d{1,2}-\d{1,2} \d{1,2}:\d{2}:\d{2}\.\d{1,9}$""".r, Array("yyyy-MM-dd HH:mm:ss.SSS")),
    ("""^\d{4}-\d{1,2}-\d{1,2} \d{1,2}:\d{2}$""".r, Array("yyyy-MM-dd HH:mm")),
    // 2020-01-31T10:00:00.123, 2020-01-31T10:00:00Z, 2020-01-31T10:00:00+01:00
    ("""^\d{4}-\d{1,2}-\d{1,2}T\d{1,2}:\d{2}:\d{2}\.\d{1,9}$""".r, Array("yyyy-MM-dd'T'HH:mm:ss.SSS")),
    ("""^\d{4}-\d{1,2}-\d{1,2}T\d{1,2}:\d{2}:\d{2}(Z|[+-]\d{2}:?\d{2})$""".r,
      Array("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssXX")),
    ("""^\d{4}-\d{1,2}-\d{1,2}T\d{1,2}:\d{2}:\d{2}\.\d{1,9}(Z|[+-]\d{2}:?\d{2})$""".r,
      Array("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXX")),
    // 2020/01/31 10:00:00
    ("""^\d{4}/\d{1,2}/\d{1,2} \d{1,2}:\d{2}:\d{2}$""".r, Array("yyyy/MM/dd HH:mm:ss")),
    // 01/31/2020 10:00:00, 01/31/2020 10:00, 01/31/2020 10:00:00 AM, 01/31/2020 10:00 PM
    ("""^\d{1,2}/\d{1,2}/\d{4} \d{1,2}:\d{2}:\d{2}$""".r, Array("MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss")),
    ("""^\d{1,2}/\d{1,2}/\d{4} \d{1,2}:\d{2}$""".r, Array("MM/dd/yyyy HH:mm", "dd/MM/yyyy HH:mm")),
    ("""^\d{1,2}/\d{1,2}/\d{4} \d{1,2}:\d{2}:\d{2} \p{L}{1,4}\.?\p{L}?\.?$""".r,
      Array("MM/dd/yyyy hh:mm:ss a", "dd/MM/yyyy hh:mm:ss a")),
    ("""^\d{1,2}/\d{1,2}/\d{4} \d{1,2}:\d{2} \p{L}{1,4}\.?\p{L}?\.?$""".r,
      Array("MM/dd/yyyy hh:mm a", "dd/MM/yyyy hh:mm a")),
    // 31.01.2020 10:00:00, 31.01.2020 10:00
    ("""^\d{1,2}\.\d{1,2}\.\d{4} \d{1,2}:\d{2}:\d{2}$""".r, Array("dd.MM.yyyy HH:mm:ss")),
    ("""^\d{1,2}\.\d{1,2}\.\d{4} \d{1,2}:\d{2}$""".r, Array("dd.MM.yyyy HH:mm"))
  )
}
