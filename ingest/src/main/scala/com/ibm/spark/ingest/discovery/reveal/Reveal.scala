/*
 * Routes a reveal by the spec's target type: StringType goes to RevealAsString, any other type to
 * RevealAsStruct.
 */
package com.ibm.spark.ingest.discovery.reveal

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

object Reveal {

  val RevealStruct = StructType(
    List(StructField("value", StringType, true), StructField("revealed", BooleanType, true)))

  def apply(df: DataFrame, rs: RevealSpec) = {
    rs.revealType match {
      case StringType => RevealAsString(df, rs)
      case _ => RevealAsStruct(df, rs)
    }
  }
}
