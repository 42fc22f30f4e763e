package com.ibm.spark.ingest

import com.ibm.spark.ingest.profile.descriptives.DescriptivesProfiler
import com.ibm.spark.ingest.profile.ProfileCatalog
import org.apache.spark.sql.DataFrame

object Profile{

  def profile(df: DataFrame, parameters: Map[String, Any]): DataFrame = {
    ProfileCatalog.store(process(df, parameters))
  }

  private def process(df: DataFrame, parameters: Map[String, Any]): DataFrame = {
    DescriptivesProfiler(df, parameters)
 }

  /**
   * Given the dataframe with data type inferred, prints out the metadata of each column that carries an inferred type.
   */
  def printProfile(dfInput: DataFrame): String = {
      val cols = dfInput.columns; // Array containing col names.
      var profileString: String = ""
      // append metadata of each column whose metadata holds an inferred type
      for (j <- 0 to (cols.length - 1)) {
          // Columns without InferTypes.TYPE in their metadata are skipped.
          if (dfInput.schema(cols(j)).metadata.contains(InferTypes.TYPE)) {
              profileString += cols(j) + ":" + dfInput.schema(cols(j)).metadata + "\n"
          }
      }
      profileString
  }
}
