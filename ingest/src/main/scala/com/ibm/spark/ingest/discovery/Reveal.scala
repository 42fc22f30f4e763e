/*
 * Routes a DataFrame to string or struct revealing, chosen by the spec's reveal type.
 */
package com.ibm.spark.ingest.discovery

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StringType

private[discovery] object Reveal {

  def apply(df: DataFrame, rs: RevealSpec): DataFrame = {
    if (StringType == rs.revealType)
      RevealAsString(df, rs)
    else
      // Any reveal type other than StringType, including null, takes the struct path.
      RevealAsStruct(df, rs)
  }
}
