/*
 * Pattern pairs a format string with its occurrence count.
 */
package com.ibm.spark.ingest.discovery

object Discovery {
  case class Pattern(format: String, count: Long)
}
