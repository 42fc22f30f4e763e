/*
 * Builds a JSON summary of a DataFrame under a "classification" key: a fixed "processed" state,
 * column and record counts, and each column's name and type. A column's type comes from the TYPE
 * entry in its schema metadata if there is one. Otherwise it is derived from the Spark data type.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.InferTypes._
import org.apache.spark.sql._
import org.json4s.JsonAST._
import org.json4s.jackson.JsonMethods._

object Classification extends Serializable {
  def apply(df: DataFrame) = new Classification(df)
}

class Classification(df: DataFrame) extends Serializable {

  import com.ibm.spark.ingest.discovery.ConversionImplicits._

  /**
   * Lazy, so the df.count() job runs only once, when jObject is first built.
   */
  lazy val count: Long = df.count()
  lazy val columns: Array[String] = df.columns
  def json: String = compact(org.json4s.jackson.JsonMethods.render(jObject))

  lazy val jObject: JObject =
    JObject(JField("classification",
      JObject(
        JField("state", JString("processed")),
        JField("num_columns", JInt(columns.length)),
        JField("num_records", JInt(count)),
        JField("columns", JArray(columns.map(x => JObject(
          JField("name", JString(x)),
          JField("type", getType(df, x))
        )).toList)
        ))
    ))

  private def getType(df: DataFrame, colName: String): JString = {
    val metadata = df.schema(colName).metadata
    val _type =
      if (metadata.contains(TYPE)) metadata.getString(TYPE)
      else df.schema(colName).dataType.dataType2ValueType.toString
    JString(_type)
  }
}
