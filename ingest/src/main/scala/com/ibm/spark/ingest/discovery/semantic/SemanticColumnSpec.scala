package com.ibm.spark.ingest.discovery.semantic

/**
 * A column's semantic type as the caller gives it.
 */
case class SemanticColumnSpec(semanticType: String)
