package com.ibm.spark.ingest.discovery.semantic

/**
 * The type a column is taken to hold, with the share of its rows that hold it.
 * @param valueType the semantic type name (or a primitive ValueType name)
 * @param proportion matching rows / all rows
 * @param formats the formats found for the type, if any
 */
case class SemanticCandidate(valueType: String, proportion: Double, formats: Array[String] = Array[String]())
