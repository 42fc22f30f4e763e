/*
 * Supplies the column names and the pattern for Common Log Format lines to the regex source.
 */
package com.ibm.spark.ingest.kafka.logging.common

import com.ibm.spark.ingest.kafka.logging.RegexSource

object DefaultSource {
  val COLUMNS = "IP,CLIENTID,USERID,TIMESTAMP,REQUEST,STATUS,LENGTH"
  /**
   * Seven capture groups fill the seven names in order, the same groups as the combined pattern
   * without REFERRAL and AGENT.
   */
  val REGEX = """((?:\d{1,3}\.){3}\d{1,3})\s([a-zA-Z0-9]+|-)\s([a-zA-Z0-9]+|-)\s(?:\[([^\[]*)\])\s(?:\"([^\"]*)\")\s([0-9]+)\s([0-9]+|).*?"""
}

/**
 * Source for use with the Common Log Format access logs
 */
class DefaultSource extends RegexSource {
  override def getColumns(): String = DefaultSource.COLUMNS
  override def getRegex(): String = DefaultSource.REGEX
}
