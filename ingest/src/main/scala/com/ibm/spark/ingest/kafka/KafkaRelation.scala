/*
 * Exposes Kafka data over fixed offset ranges as a Spark SQL table. Two producer classes named in
 * the options are loaded by reflection: one builds an RDD of key/value pairs and the other turns
 * each pair into a row's values. The schema is taken from the first pair, so the RDD is read once
 * to get the schema and again for the scan.
 */
package com.ibm.spark.ingest.kafka

import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

case class KafkaRelation(parameters: Map[String, String])(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan {

  val kafkaParams = parameters
  val offsetRanges = OffsetRangeBuilder()(parameters("offsetRanges"))

  val _rddp = parameters("ibm.kafka.rdd.producer.class")
  val _rowp = parameters("ibm.kafka.row.producer.class")

  /**
   * Each producer class needs a public no-argument constructor, and a bad class name or a missing
   * option key makes construction throw.
   */
  val rddp = Class.forName(_rddp).newInstance().asInstanceOf[RDDProducer[Any, Any]]
  val rowp = Class.forName(_rowp).newInstance().asInstanceOf[RowProducer[Any, Any]]

  lazy val rdd = rddp.createRDD(sqlContext.sparkContext, kafkaParams, offsetRanges)

  override def schema: StructType = combinedSchema

  // The schema is derived from the first record of the RDD
  lazy val combinedSchema = {
    // If the RDD is empty, first() throws, so no schema can be built.
    val (key, value) = rdd.first()
    val r = rowp.createRow(key, value)

    StructType(SchemaBuilder.build(r).toArray)
  }

  lazy val _rdd = rdd.map {
    case (key, value) => Row.fromSeq(rowp.createRow(key, value))
  }

  lazy val df = sqlContext.createDataFrame(_rdd, combinedSchema)

  override def buildScan(): RDD[Row] = df.rdd

}
