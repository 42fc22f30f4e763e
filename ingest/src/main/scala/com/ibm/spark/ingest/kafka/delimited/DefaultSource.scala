/*
 * Spark relation provider: each options map becomes a new DelimitedRelation bound to the calling
 * SQL context.
 */
package com.ibm.spark.ingest.kafka.delimited

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider}

/**
  * Source
  */
class DefaultSource extends RelationProvider {
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    new DelimitedRelation(parameters)(sqlContext)
  }
}
