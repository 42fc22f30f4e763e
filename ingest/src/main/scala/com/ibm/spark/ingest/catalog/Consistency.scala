package com.ibm.spark.ingest.catalog

/**
 * consistency over the set of columns from a data frame with respect to the membership in managed lineage
 */
object Consistency extends Enumeration {
  type Consistency = Value

  /**
   * All means every column has the single uuid. Some means one uuid and some null columns. Mix
   * means several uuids. None means no uuids.
   */
  val All, Some, Mix, None = Value
}
