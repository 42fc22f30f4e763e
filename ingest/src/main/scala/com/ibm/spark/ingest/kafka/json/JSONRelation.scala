/*
 * Reads the Kafka messages in the offset ranges named by the parameters as (key, value) string
 * pairs and presents them to Spark SQL as a table: a nullable "key" column followed by columns
 * inferred from the JSON values. All derived values are lazy, so nothing reads Kafka until schema
 * or buildScan is first called; rdd is not cached here, so inference and row building each compute
 * it.
 */
package com.ibm.spark.ingest.kafka.json

import com.ibm.spark.ingest.json._
import com.ibm.spark.ingest.kafka.OffsetRangeBuilder

import kafka.serializer.StringDecoder

import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.sources.{TableScan, BaseRelation}
import org.apache.spark.sql.types.{StructField, StringType, StructType}
import org.apache.spark.streaming.kafka.{KafkaUtils, OffsetRange}

case class JSONRelation ( parameters : Map[String,String] ) ( @transient val sqlContext : SQLContext )
  extends BaseRelation with TableScan {

  val kafkaParams : Map[String,String] = parameters
  /**
   * Reading "offsetRanges" with apply throws NoSuchElementException at construction when the key
   * is absent.
   */
  val offsetRanges : Array[OffsetRange] = OffsetRangeBuilder()( parameters( "offsetRanges" ) )

  lazy val rdd : RDD[(String,String)] = {
    KafkaUtils.createRDD[String, String, StringDecoder, StringDecoder](
      sqlContext.sparkContext, kafkaParams, offsetRanges
    )
  }

  lazy val jsonSchema : StructType = {
    JSONSchemaInferer.infer( rdd.map( _._2 ) )
  }

  // The key column followed by the schema inferred from the JSON values
  lazy val combinedSchema : StructType = {
    StructType( Array( StructField( "key", StringType, true ) ) ++ jsonSchema.fields )
  }

  lazy val _rdd : RDD[Row] = {
    val krdd = rdd.map {
      case ( k, _ ) => Row.fromSeq( Array( k ) )
    }
    val vrdd : RDD[Row] = JSONRowProducer.getRow( rdd.map( _._2 ), jsonSchema )
    // zip pairs each key with the value row at the same position, which holds only if getRow keeps
    // one row per value and the same partitioning.
    krdd.zip( vrdd )
      .map { case ( k, v ) => Row.fromSeq( k.toSeq ++ v.toSeq ) }
  }

  lazy val df : DataFrame = {
    sqlContext.createDataFrame( _rdd, combinedSchema )
  }

  override def schema : StructType = {
    combinedSchema
  }

  override def buildScan () : RDD[Row] = {
    df.rdd
  }

}
