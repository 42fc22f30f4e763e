package com.ibm.spark.ingest.render

/** A rendered row: a label of a column with its count. */
case class LabelCount(column: String, label: String, value: Long)

/** A rendered row: a label of a column with its value (a statistic or a percentage). */
case class LabelValue(column: String, label: String, value: Double)

/**
 * Turns the labels and values a column holds in its metadata into rows, one per label, for a
 * DataFrame made with toDF().
 */
trait RenderAny {

  def toList(labels: Array[String], values: Array[Long], column: String): List[LabelCount] =
    labels.zip(values).map { case (label, value) => LabelCount(column, label, value) }.toList

  def toList(labels: Array[String], values: Array[Double], column: String): List[LabelValue] =
    labels.zip(values).map { case (label, value) => LabelValue(column, label, value) }.toList
}
