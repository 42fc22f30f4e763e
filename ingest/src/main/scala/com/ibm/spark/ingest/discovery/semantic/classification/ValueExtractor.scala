package com.ibm.spark.ingest.discovery.semantic.classification

/**
 * Takes a value of a semantic type apart into the fields of its rule.
 */
trait ValueExtractor {
  /** @return one value per field of the rule, in the rule's field order */
  def extract(v: String, rule: SemanticRule): Array[String]
}
