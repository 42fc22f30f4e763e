package com.ibm.spark.ingest.discovery.semantic.classification

/**
 * Provides the rules of the semantic types it handles, keyed by semantic type name.
 */
trait RuleProvider {
  def getRules(): Map[String, SemanticRule]
}
