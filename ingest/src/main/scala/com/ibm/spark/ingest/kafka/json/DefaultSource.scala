package com.ibm.spark.ingest.kafka.json

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider}

/**
 * Spark SQL data sources API entry point.
 */
class DefaultSource extends RelationProvider {

  /**
   * Creates a relation over the Kafka messages selected by the Offset Ranges that are
   * passed in as parameters.
   * @param sqlContext SQLContext
   * @param parameters Parameters for producing the relation.  These are passed on as the
   *                   Kafka parameters and must contain the key "offsetRanges".
   * @return BaseRelation
   */
  override def createRelation ( sqlContext : SQLContext,
                                parameters : Map[String,String] ) : BaseRelation = {
    // The whole map is passed on as the Kafka parameters. A missing "offsetRanges" key fails here,
    // when the relation is built, not at scan time.
    JSONRelation( parameters )( sqlContext )
  }

}
