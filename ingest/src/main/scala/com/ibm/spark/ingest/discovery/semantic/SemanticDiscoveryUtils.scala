/*
 * Turns the result of a semantic discovery into Spark column metadata by starting from the
 * metadata passed in and adding the discovered type names, each type's share of the counts, the
 * candidate type with its occurrence and threshold, and, when revealed is set, the revealed type.
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.InferTypes._
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import com.ibm.spark.ingest.discovery.ValueType
import com.ibm.spark.ingest.metadata.MetadataImplicits._
import org.apache.spark.sql.types.{Metadata, MetadataBuilder}

object SemanticDiscoveryUtils {

  def getDiscoveredMetadata(semanticDiscovery: SemanticDiscovery,
                            metadata: Metadata): Metadata = {

    val types = semanticDiscovery.dataTypes.map(x => {
      if (x == ValueType.UNKNOWN.toString) "NULL" else x.toString
    })

    val sum: Double = semanticDiscovery.dataTypeCounts.sum
    // Each count becomes a fraction of the total, e.g. counts 3 and 1 give 0.75 and 0.25.
    val percentages = semanticDiscovery.dataTypeCounts.map(x => x / sum)

    val inferredType = semanticDiscovery.candidate.valueType.toString
    // Proportion and threshold are stored as whole percentages, and toLong truncates, so 0.876
    // becomes 87.
    val inferredOccurrence = (semanticDiscovery.candidate.proportion * 100).toLong
    val threshold = (semanticDiscovery.threshold * 100).toLong

    val m = new MetadataBuilder()
      .set(metadata)
      .set(DISCOVERED_DATA_TYPES, types)
      .set(DISCOVERED_DATA_TYPE_PERCENTAGES, percentages)
      .set(TYPE, inferredType)
      .set(OCCURRENCE, inferredOccurrence)
      .set(THRESHOLD, threshold)
      .build()

    if (semanticDiscovery.revealed) {
      // valueConverter.get throws if no converter is present, so revealed is expected to come with
      // one.
      new MetadataBuilder().set(m).set(REVEALED_TYPE, semanticDiscovery.valueConverter.get.valueType.toString).build()
    } else {
      m
    }
  }
}
