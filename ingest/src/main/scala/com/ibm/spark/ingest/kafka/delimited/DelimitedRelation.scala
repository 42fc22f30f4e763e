package com.ibm.spark.ingest.kafka.delimited

import com.ibm.spark.ingest.delimited.DelimitedRDDProducer
import com.ibm.spark.ingest.kafka.OffsetRangeBuilder
import kafka.serializer.StringDecoder
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types.{StructField, StringType, StructType}
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.streaming.kafka.KafkaUtils

/**
 * sqlContext sits in a second, transient parameter list, so it is left out of case-class equality
 * and serialization.
 */
case class DelimitedRelation( parameters: Map[String, String] )
                            (@transient val sqlContext: SQLContext)
                              extends BaseRelation with TableScan with Serializable {

  val kafkaParams = parameters
  /**
   * Requires an "offsetRanges" parameter; Map.apply throws NoSuchElementException if it is absent.
   */
  val offsetRanges = OffsetRangeBuilder()(parameters("offsetRanges"))
  val rdd = {
    KafkaUtils.createRDD[String, String, StringDecoder, StringDecoder](sqlContext.sparkContext, kafkaParams, offsetRanges)
  }

  val drddp = DelimitedRDDProducer(parameters)
  // TODO: We are caching the schema here ... this will not get updated for the life of the Relation object.
  // SO, we should do some work up front to figure out if the rdd has changed (Data + Partitions), and if not
  // then use cached schema
  lazy val delimitedSchema = {
    // Only message values are inferred. Because this is lazy, the first schema access runs a pass
    // over the data.
    drddp.infer(rdd.map(_._2))
  }

  /**
   * The key is column 0, so rows from getRowKV must put the key before the delimited fields.
   */
  lazy val combinedSchema = {
    new StructType(
      Array(StructField("key", StringType, true)) ++ delimitedSchema.fields
    )
  }

  lazy val _rdd:RDD[Row] = {
    drddp.getRowKV(rdd)
  }

  lazy val df = {
    sqlContext.createDataFrame(_rdd, combinedSchema)
  }

  override def schema: StructType = combinedSchema
  override def buildScan(): RDD[Row] = df.rdd
}
