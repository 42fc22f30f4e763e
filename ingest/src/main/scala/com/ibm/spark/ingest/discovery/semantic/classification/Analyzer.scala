package com.ibm.spark.ingest.discovery.semantic.classification

/**
 * Recognises the semantic type of a value by the identifiers' patterns, tried in their order.
 */
trait Analyzer {
  /** @return the semantic type name of the first identifier whose pattern matches the whole value */
  def analyze(v: String): Option[String] =
    if (v == null) None
    else SemanticClassifier.patterns.collectFirst { case (p, name) if p.matcher(v.trim).matches() => name }
}
