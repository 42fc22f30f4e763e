/*
 * Base for log sources that fixes the columns and regex of the regex Kafka source and leaves
 * building the relation to it.
 */
package com.ibm.spark.ingest.kafka.logging

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.BaseRelation

import com.ibm.spark.ingest.kafka.regex.{ DefaultSource => RegexDefaultSource }

abstract class RegexSource extends RegexDefaultSource {
  def getColumns(): String
  def getRegex(): String

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    // These entries are added after the caller's map, so they replace any caller values under the
    // same keys.
    val caseInsensitiveParameters = new CaseInsensitiveMap(parameters +
      ("columns" -> getColumns) + ("regex" -> getRegex))
    super.createRelation(sqlContext, caseInsensitiveParameters)
  }

}
