package com.ibm.spark.ingest.profile

import com.ibm.spark.ingest.InferTypes
import org.apache.spark.sql.DataFrame

/**
 * Records a profiled DataFrame in the catalog, as a child of the entry its columns come from.
 */
object ProfileCatalog {

  def store(df: DataFrame): DataFrame = InferTypes.store(df, "profile", " (profile)", "Profiled dataframe for ")
}
