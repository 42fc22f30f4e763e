package com.ibm.spark.discover

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, RelationProvider, TableScan}
import org.apache.spark.sql.types.StructType

import com.ibm.spark.ingest.util.{CatalogUtil, ConfigUtils, ContentDetection, DataSourceTypes}

/**
 * Spark SQL data sources API entry point of "com.ibm.spark.discover": the media type of the path
 * is discovered, and the data source of that type reads or writes it. Every load and save is
 * recorded in the catalog.
 */
class DefaultSource extends RelationProvider with CreatableRelationProvider {

  private def checkPath(parameters: Map[String, String]): String = {
    parameters.getOrElse("path", sys.error("'path' must be specified for discovered data."))
  }

  /**
   * Reads a file, a directory (its most frequent type) or a glob; the other parameters are passed
   * on to the data source of the discovered type.
   */
  override def createRelation(sqlContext: SQLContext,
                              parameters: Map[String, String]): BaseRelation = {
    val path = checkPath(parameters)
    if (ConfigUtils.sqlContext == null) ConfigUtils.sqlContext = sqlContext
    val media = new ContentDetection(Some(path), sqlContext).discover()
    if (media == null) sys.error(s"No data of a known type found at $path")
    val packageName = DataSourceTypes.getPackageName(media.contentType.toString)
    val df = sqlContext.read.format(packageName).options(parameters).load(media.filePath)
    DataFrameRelation(CatalogUtil.storeCatalog(df, media.filePath, packageName, parameters, false))(sqlContext)
  }

  /**
   * Writes with the data source of the type the path's name tells, e.g. "out.csv" as CSV.
   */
  override def createRelation(sqlContext: SQLContext,
                              mode: SaveMode,
                              parameters: Map[String, String],
                              data: DataFrame): BaseRelation = {
    val path = checkPath(parameters)
    if (ConfigUtils.sqlContext == null) ConfigUtils.sqlContext = sqlContext
    val media = new ContentDetection(Some(path), sqlContext).discoverForWrite()
    val packageName = DataSourceTypes.getPackageName(media.contentType.toString)
    data.write.format(packageName).mode(mode).options(parameters).save(path)
    DataFrameRelation(CatalogUtil.storeCatalog(data, path, packageName, parameters, true))(sqlContext)
  }

}

/**
 * A relation over a data frame that is already defined; its schema keeps the frame's metadata.
 */
case class DataFrameRelation(df: DataFrame)(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan {

  override def schema: StructType = df.schema

  override def buildScan(): RDD[Row] = df.rdd
}
