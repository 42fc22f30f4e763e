package com.ibm.spark.ingest.discovery.semantic

import org.apache.spark.sql.DataFrame

/**
 * What the semantic type inference found in one column.
 * @param dataTypes the types found, most frequent first
 * @param dataTypeCounts the number of values of each type (or the no-data-pass marker)
 * @param candidate the type the column is taken to hold
 * @param threshold the share of rows a type needs, 0 to 1
 * @param revealed whether the column's invalid values are revealed
 * @param dataFrame the column, as extracted fields when they were asked for
 * @param valueConverter the converter of the column's values to the candidate type
 */
case class SemanticDiscovery(dataTypes: Array[String],
                             dataTypeCounts: Array[Long],
                             candidate: SemanticCandidate,
                             threshold: Float = 0.5f,
                             revealed: Boolean = false,
                             dataFrame: DataFrame = null,
                             valueConverter: Option[SemanticValueConverter] = None) {

  def withValueConverter(v: Option[SemanticValueConverter]): SemanticDiscovery = copy(valueConverter = v)

  def withRevealed(r: Boolean): SemanticDiscovery = copy(revealed = r)

  def withThreshold(t: Float): SemanticDiscovery = copy(threshold = t)
}
