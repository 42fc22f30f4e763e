/*
 * Records ingest operations in a catalog. storeCatalog builds a data-source entity from the path,
 * the JSON-encoded options, the frame's schema and the tags, then creates it through a
 * CatalogClient taken from the frame's catalog context. On a load whose creation returns an id, it
 * creates a second data-frame entity with that id as its super type and attaches the new entity's
 * id to the returned frame. getOptions and getEntityTags supply the option JSON and the tag array
 * for both entities.
 */
package com.ibm.spark.ingest.util

/**
  * Records data sources and data frames in the catalog.
  */
object CatalogUtil {

  import com.ibm.spark.ingest.catalog._

  import scala.collection.mutable.ArrayBuffer

  import org.apache.spark.sql.DataFrame
  import org.json4s.DefaultFormats
  import org.json4s.jackson.Serialization.write

  /**
   * The name comes from the "name" parameter, or else the path; load names also carry this JVM's
   * user.name property, while save names do not.
   */
  private def createDataSourceName(path: String, parameters: Map[String, String], save: Boolean): String = {
    val name = parameters.getOrElse("name", path)
    val operation = if(save) "save" else "load"
    val userName = System.getProperty("user.name");

    CatalogUtils.createEntityName(
      if(save) {
        Map[String, String](CatalogClient.INGEST_OPERATION -> operation, "name" -> name)
      }
      else {
        Map[String, String](CatalogClient.INGEST_OPERATION -> operation, "name" -> name, "userName" -> userName)
      }
    )
  }

  def storeCatalog(df: DataFrame, path : String, packageName: String, parameters: Map[String, String], save: Boolean): DataFrame ={
    import com.ibm.spark.ingest.catalog.CatalogImplicits._
    var _df = df
    implicit val catalogContext = df.dataFrame2catalogContext()
    val catalogClient = CatalogClient(catalogContext)

    val dsName = createDataSourceName(path, parameters, save)
    val dsDesc = "Datasource " + path
    var dsQueryAble = Map[String, String]()
    dsQueryAble +=(CatalogClient.SPARK_OPTIONS -> getOptions(path, packageName, parameters))
    dsQueryAble +=(CatalogClient.DATA_FRAME_SCHEMA -> df.schema2json())
    if(save)
      dsQueryAble +=(CatalogClient.INGEST_OPERATION -> "save")

    val dsTags = getEntityTags(parameters)
    // On save, the frame's uuids become super types, unless dataFrame2uuid reports
    // Consistency.None, in which case there are none.
    val superTypes = if(save) {
      val r = CatalogUtils.dataFrame2uuid(_df)
      if(Consistency.None == r._2 ) {
        Array[String]()
      }
      else {
        Array[String](r._1.toSeq: _*)
      }
    }
    else{
      Array[String]()
    }
    val dse = new DataSourceEntity(dsName, dsDesc, dsQueryAble, superTypes, dsTags)

    val dsei = catalogClient.create(dse)

    // Case order matters: the guarded first case takes every save result, so a data-frame entity
    // is only made on load; a None from create leaves the frame unchanged.
    dsei match{
      case _ if save =>{
      }

      case None => // job failed
      case Some(s: String) => {
       val dfName = java.util.UUID.randomUUID.toString
       val dfDesc = "Dataframe for " + dsName
       var dfQueryAble = Map[String, String]()
       dfQueryAble +=(CatalogClient.SPARK_OPTIONS -> getOptions(path, packageName, parameters))
       dfQueryAble +=(CatalogClient.INGEST_OPERATION -> "load")
       dfQueryAble +=(CatalogClient.DATA_FRAME_SCHEMA -> df.schema2json())
       val dfTags = getEntityTags(parameters)
       val dfe = new DataFrameEntity(dfName, dfDesc, dfQueryAble, Array[String](s), dfTags)
       val dfei = catalogClient.create(dfe)
       // Print debug information.
        println(dfei)
       // The frame is only tagged when create returns an id; _df is what the method returns.
       dfei.foreach(uuid => _df = _df.associateUuid(uuid))
     }

    }

    _df
  }

  def getOptions(path : String, packageName: String, parameters: Map[String, String]): String = {
    implicit val formats = DefaultFormats
    // Path and package go under reserved keys that override same-named parameters, e.g. path "/d",
    // package "csv" gives JSON like {"header":"true","__path":"/d","__packageName":"csv"}.
    // Copied into a plain map first: Spark passes a case-insensitive map, which would lower-case the
    // reserved keys.
    val options = (Map[String, String]() ++ parameters).+("__path" -> path).+("__packageName" -> packageName)
    write(options)
  }

  /**
   * Splits the "tags" property on commas and trims each tag, e.g. "a, b" gives ["a","b"] and
   * "a,,b" keeps an empty middle tag; a missing or empty property gives an empty array.
   */
  def getEntityTags(properties: Map[String, String]): Array[String] = {
    val tags = ArrayBuffer[String]()
    val t = properties.getOrElse("tags", "")
    if(t.length > 0){
      val split_tags = t.split(",")
      for(tg <- split_tags){
        tags += tg.trim
      }
    }
    tags.toArray
  }

}
