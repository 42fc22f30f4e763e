/*
 * Exposes a bounded Kafka read as a Spark SQL table. The offset ranges named in the parameters are
 * read as string pairs when the relation is built. A regex producer then infers columns from the
 * values and builds rows with the key in front. Schema and rows are lazy and are computed on the
 * first call to schema or buildScan.
 */
package com.ibm.spark.ingest.kafka.regex

import kafka.serializer.StringDecoder
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.streaming.kafka.{KafkaUtils, OffsetRange}

import com.ibm.spark.ingest.kafka.OffsetRangeBuilder
import com.ibm.spark.ingest.regex.RegexRDDProducer

case class RegexRelation(parameters: Map[String,String])(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan with Serializable {

  val kafkaParams = parameters

  /**
   * Throws NoSuchElementException when the offsetRanges parameter is absent.
   */
  val offsetRanges: Array[OffsetRange] = OffsetRangeBuilder().apply(parameters("offsetRanges"))

  /**
   * The whole parameter map is also passed as the Kafka parameters.
   */
  val rdd: RDD[(String,String)] = KafkaUtils.createRDD[String, String, StringDecoder, StringDecoder](
    sqlContext.sparkContext, kafkaParams, offsetRanges)

  val drddp: RegexRDDProducer = RegexRDDProducer(parameters)

  lazy val regexSchema: StructType = drddp.infer(rdd.map(_._2))

  // key column followed by the columns inferred by the regex producer
  lazy val combinedSchema = new StructType(
    Array(StructField("key", StringType, true))
      .++(regexSchema.fields))

  lazy val _rdd: RDD[Row] = drddp.getRowKV(rdd)

  lazy val df: DataFrame = sqlContext.createDataFrame(_rdd, combinedSchema)

  override def schema: StructType = combinedSchema

  override def buildScan(): RDD[Row] = df.rdd

}
