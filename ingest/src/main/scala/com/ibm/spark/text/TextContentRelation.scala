/*
 * Serves text pulled from files under a path as a Spark SQL table source. Extraction runs once,
 * when the relation is built, and the rows are spread over four partitions. Each scan returns rows
 * from that same DataFrame, with two or three string columns depending on includeMetadata.
 */
package com.ibm.spark.text

import org.apache.spark.sql.sources._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.sql.types.{StructField, StructType, StringType}

case class TextContentRelation(
    path: String,
    includeMetadata: Boolean)(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan {

    val textExtractor = new TextExtractor()
    /**
     * Assigned in the constructor on both branches, so buildScan always finds it set.
     */
    var df: DataFrame = _
    
    if (includeMetadata) {
        //text content with path and metadata included
        import sqlContext.implicits._
        val rdd: Seq[(String, String, String)] = textExtractor.createTextRDDIncludeMeta(path)
        df = sqlContext.sparkContext.parallelize(rdd, 4).toDF()
    } else {
        //text content with path included
        import sqlContext.implicits._
        val rdd: Seq[(String, String)] = textExtractor.createTextRDD(path)
        df = sqlContext.sparkContext.parallelize(rdd, 4).toDF()
    }

    override def schema: StructType = {
        // The rows from buildScan are positional tuple rows, so these names must follow the
        // extractor's tuple order.
        val header = if(includeMetadata) Array("Path", "Content", "Metadata") else Array("Path", "Content")
        StructType(
            header.map(fieldName => StructField(fieldName, StringType, false)))
    }
    
    override def buildScan(): RDD[Row] = {
          df.rdd
    }
}
