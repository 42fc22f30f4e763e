/*
 * Builds one pass-through rule for each identifier that is not extractable, keyed by that
 * identifier's value and carrying a single nullable string column of the same name. Extraction
 * returns the input value unchanged, as a one-element array.
 */
package com.ibm.spark.ingest.discovery.semantic.classification

import org.apache.spark.sql.types.{StringType, StructField, StructType}

private[classification] object SimpleClassifier extends Analyzer with RuleProvider with ValueExtractor {
  val rules: Map[String, SemanticRule] = SemanticClassifier.identifiers
      .filter(p => !SemanticClassifier.extractables.keySet.contains(p._1))
      .map(x => (x._2, SemanticRule(x._1, x._2, Array(x._2),
        StructType(Array(StructField(x._2, StringType, nullable=true)))))).toMap
  override def getRules(): Map[String, SemanticRule] = rules

  override def extract(v: String, rule: SemanticRule): Array[String] = Array[String](v)
  }
