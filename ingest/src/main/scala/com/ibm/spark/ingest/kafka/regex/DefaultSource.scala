/*
 * Lets Spark SQL load this package as a data source, handing the caller's options to a new
 * RegexRelation.
 */
package com.ibm.spark.ingest.kafka.regex

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider}

class DefaultSource extends RelationProvider {

  /**
   * The relation is built at once, so a missing "offsetRanges" option fails here.
   */
  override def createRelation(
    sqlContext: SQLContext,
    parameters: Map[String, String]): BaseRelation = {

    // Parameters are passed through unchanged.
    new RegexRelation(parameters)(sqlContext)
  }
}
