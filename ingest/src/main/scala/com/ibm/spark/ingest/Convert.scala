package com.ibm.spark.ingest

import com.ibm.spark.ingest.EnrichOptions._
import com.ibm.spark.ingest.discovery.semantic.SemanticTypeInferer
import org.apache.spark.sql.DataFrame

private[ingest] object Convert {

  /**
   * Infer primitive and/or semantic types of a DataFrame.
   *
   * @param original DataFrame prior to having its types inferred
   * @param parameters Options for data enrichment; SEMANTIC_TYPES requests semantic type inference.
   * @return DataFrame with discovered types.
   */
  def apply(original: DataFrame, parameters: Map[String, Any] = Map()): DataFrame = {
    // A missing option counts as false. A non-Boolean value throws ClassCastException.
    val inferSemanticTypes = parameters.getOrElse(SEMANTIC_TYPES, false).asInstanceOf[Boolean]

    // Enrich based on options
    val options = if (!SemanticTypeInferer.isSemanticDefined(original) && !inferSemanticTypes) {
      // Add default enrich options for conforming primitive types
      parameters + (PRIMITIVE_TYPES -> true) + (EXTRACT_FIELDS -> true)
    } else {
      // Add default enrich options for conforming semantic types
      (parameters + (SEMANTIC_TYPES -> true) + (EXTRACT_FIELDS -> true)) - PRIMITIVE_TYPES
    }

    // Semantic inference is chosen when requested or already present on the DataFrame.
    // PRIMITIVE_TYPES is then dropped even if the caller set it.
    InferTypes.runTypeInferrence(original, options)
  }

}
