package com.ibm.spark.ingest.kafka

import org.apache.spark.streaming.kafka._

class OffsetRangeBuilder {

  import OffsetRangeBuilder._

  // Parses "topic:partition:from:until" entries separated by OFFSET_DELIMITER
  def apply(s: String): Array[OffsetRange] =
    // Splits the text into one OffsetRange per comma-separated entry. For example,
    // "t:0:5:10,t:1:0:3" gives two ranges; an entry with fewer than four fields, or a non-numeric
    // number, throws.
    s.split(OFFSET_DELIMITER)
      .map(_.split(VALUE_DELIMITER))
      .map { o => OffsetRange(o(0), o(1).toInt, o(2).toLong, o(3).toLong) }
}

object OffsetRangeBuilder {

  val OFFSET_DELIMITER = ","
  val VALUE_DELIMITER = ":"

  def apply(): OffsetRangeBuilder = new OffsetRangeBuilder()

}
