/*
 * Supplies the column names and the pattern for Combined Log Format lines to the regex source.
 */
package com.ibm.spark.ingest.kafka.logging.combined

import com.ibm.spark.ingest.kafka.logging.RegexSource

object DefaultSource {
  val COLUMNS = "IP,CLIENTID,USERID,TIMESTAMP,REQUEST,STATUS,LENGTH,REFERRAL,AGENT"
  /**
   * Nine capture groups fill the nine names in COLUMNS in order; the LENGTH group may match an
   * empty string.
   */
  val REGEX = """((?:\d{1,3}\.){3}\d{1,3})\s([a-zA-Z0-9]+|-)\s([a-zA-Z0-9]+|-)\s(?:\[([^\[]*)\])\s(?:\"([^\"]*)\")\s([0-9]+)\s([0-9]+|).*?(?:\"([^\"]*)\")\s(?:\"([^\"]*)\")"""
}

/**
 * Source for use with the Combined Log Format access logs
 */
class DefaultSource extends RegexSource {
  override def getColumns(): String = DefaultSource.COLUMNS
  override def getRegex(): String = DefaultSource.REGEX
}
