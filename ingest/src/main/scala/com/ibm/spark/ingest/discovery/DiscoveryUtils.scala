package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.InferTypes.{OCCURRENCE, TYPE}
import com.ibm.spark.ingest.metadata.MetadataImplicits._
import org.apache.spark.sql.types.{Metadata, MetadataBuilder}

/**
 * The candidate type of a column and the share of its values that fit that type.
 */
case class PrimitiveCandidate(valueType: ValueType, proportion: Double, formats: Array[String] = Array[String]()) {

  def withFormats(f: Array[String]): PrimitiveCandidate = this.copy(formats = f)
}

/**
 * The types discovered in a column with their counts, the candidate type, the converter to that
 * type, whether the column is revealed and the threshold the candidate had to reach.
 */
case class PrimitiveDiscovery(types: Array[ValueType],
                              counts: Array[Long],
                              candidate: PrimitiveCandidate,
                              valueConverter: Option[ValueConverter],
                              revealed: Boolean = false,
                              threshold: Float = DiscoveryUtils.DEFAULT_THRESHOLD / 100f) {

  def withValueConverter(v: Option[ValueConverter]): PrimitiveDiscovery = this.copy(valueConverter = v)

  def withCandidate(c: PrimitiveCandidate): PrimitiveDiscovery = this.copy(candidate = c)

  def withRevealed(r: Boolean): PrimitiveDiscovery = this.copy(revealed = r)

  def withThreshold(t: Float): PrimitiveDiscovery = this.copy(threshold = t)
}

object DiscoveryUtils {
  /** Option (a whole percentage, Integer) and metadata key (stored as Long). */
  val THRESHOLD = "threshold"
  val DEFAULT_THRESHOLD = 50

  val REVEALED_TYPE = "RevealedType"
  val DISCOVERED_DATA_QUALITY = "DiscoveredDataQuality"
  val DISCOVERED_DATA_TYPES = "DiscoveredDataTypes"
  val DISCOVERED_DATA_TYPE_PERCENTAGES = "DiscoveredDataTypePercentages"

  /**
   * The count recorded for a type that was taken from a column spec without looking at the data:
   * one count standing for the whole column.
   */
  val __NO_DATA_PASS__ : Long = 1L

  /**
   * The column metadata with the discovery added: the discovered types ("NULL" for UNKNOWN) and
   * their shares, the inferred type, its occurrence and the threshold as whole percentages (Long),
   * and the revealed type when the column is revealed.
   */
  def getDiscoveredMetadata(discovery: PrimitiveDiscovery, metadata: Metadata): Metadata = {
    val types = discovery.types.map(x => if (x == ValueType.UNKNOWN) "NULL" else x.toString)

    val sum: Double = discovery.counts.sum
    val percentages = discovery.counts.map(x => x / sum)

    val inferredType = discovery.candidate.valueType.toString
    // Truncated, not rounded: a proportion of 0.876 is stored as 87.
    val inferredOccurrence = (discovery.candidate.proportion * 100).toLong
    val threshold = Math.round(discovery.threshold * 100).toLong

    val builder = new MetadataBuilder()
      .set(metadata)
      .set(DISCOVERED_DATA_TYPES, types)
      .set(DISCOVERED_DATA_TYPE_PERCENTAGES, percentages)
      .set(TYPE, inferredType)
      .set(OCCURRENCE, inferredOccurrence)
      .set(THRESHOLD, threshold)

    if (discovery.revealed) {
      builder.set(REVEALED_TYPE, discovery.valueConverter.get.valueType.toString)
    }
    builder.build()
  }
}
