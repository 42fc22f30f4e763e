package com.ibm.spark.ingest.profile

import com.ibm.spark.ingest.catalog._
import com.ibm.spark.ingest.catalog.CatalogImplicits._
import org.apache.spark.sql.DataFrame

/**
 * Records a profiled DataFrame in the catalog, as a child of the entry its columns come from.
 */
object ProfileCatalog {

  def store(df: DataFrame): DataFrame = {
    val (catalog, consistency) = CatalogUtils.dataFrame2uuid(df)

    // Only a frame whose columns all carry the same catalog id is recorded
    if (Consistency.All == consistency) {
      val catalogContext: CatalogContext = df.dataFrame2catalogContext()
      val catalogClient = CatalogClient(catalogContext)

      val parent = catalog.head

      val df_name = parent + " (profile)"
      val df_desc = "Profiled dataframe for " + parent
      var df_queryAble: Map[String, Any] = Map()
      df_queryAble += (CatalogClient.INGEST_OPERATION -> "profile")
      df_queryAble += (CatalogClient.DATA_FRAME_SCHEMA -> df.schema2json)
      val df_tags: Array[String] = Array[String]()
      val dfe = new DataFrameEntity(df_name, df_desc, df_queryAble, Array(parent), df_tags)
      val id: Option[String] = catalogClient.create(dfe)

      // the schema is stored again from the frame that carries the new id
      id match {
        case Some(x) =>
          val _df = df.associateUuid(x)
          catalogClient.update(x, CatalogClient.DATA_FRAME_SCHEMA, _df.schema2json)
          _df
        case None => df
      }
    } else df
  }
}
