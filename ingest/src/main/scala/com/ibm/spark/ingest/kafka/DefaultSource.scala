/*
 * Lets Spark SQL read this package as a data source by building a KafkaRelation from the read
 * options.
 */
package com.ibm.spark.ingest.kafka

import org.apache.spark.sql._
import org.apache.spark.sql.sources._

class DefaultSource extends RelationProvider {

  override def createRelation(
    sqlContext: SQLContext,
    parameters: Map[String, String]): BaseRelation = {

    KafkaRelation(parameters)(sqlContext)
  }

}
