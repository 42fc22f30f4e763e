package com.ibm.spark.ingest.kafka.delimited

import com.ibm.spark.ingest.delimited.DelimitedRDDProducer
import org.apache.spark.sql.types.{StructField, StringType, StructType}
import org.apache.spark.sql.{Row, DataFrame, SQLContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.annotation.Experimental

/**
 * Produce a DataFrame from an RDD of Delimited text where each line is associated with
 * a key.
 */
@Experimental
class StreamDFProducer extends com.ibm.spark.ingest.kafka.StreamDFProducer[String,String] {

  /**
   * Convert RDD[(String, String)] to a DataFrame with an inferred schema.  The schema is
   * the key column followed by the schema inferred from the delimited values.
   * @param sqlContext The Spark SQL Context
   * @param params Map of parameters passed to the DelimitedRDDProducer
   * @param rdd RDD of delimited strings which have a Key associated with them (Key,Value) pair
   *
   * @return DataFrame
   */
  override def getDataFrame ( sqlContext : SQLContext, params : Map[String,String],
                              rdd : RDD[(String,String)] ) : DataFrame = {
    val drddp = DelimitedRDDProducer( params )

    lazy val delimitedSchema : StructType = {
      // Inference reads only the values, so the keys never affect the inferred column types.
      drddp.infer( rdd.map( _._2 ) )
    }

    // The combined schema of the key and delimited data
    lazy val schema : StructType = {
      StructType( Array( StructField( "key", StringType, true ) ) ++ delimitedSchema.fields )
    }

    // The combined row/value pairs in the RDD, producing Row[key,value]
    lazy val _rdd : RDD[Row] = {
      drddp.getRowKV( rdd )
    }

    // Rows from getRowKV must put the key first to match this schema order. Both lazy values are
    // forced here, so inference runs once per call.
    sqlContext.createDataFrame( _rdd, schema )

  }

}
