/*
 * Tallies valid, invalid and true-null counts per slot and combines them across Spark tasks:
 * RevealStats holds one slot's counts, RevealCounter an array of them, and RevealAccumulatorV2
 * adds counters element-wise, building new objects each time.
 */
package com.ibm.spark.ingest.discovery.reveal

import org.apache.spark.util.AccumulatorV2

/**
 * Stats for reveal accumulation
 */
private[reveal] case class RevealStats(val validCount:Long = 0L,
                                       val invalidCount:Long = 0L,
                                       val trueNullCount:Long = 0L) extends Serializable {

  /**
   * Returns a new instance with the fields summed, and neither operand is changed.
   */
  def +=(that: RevealStats): RevealStats =
    RevealStats(
      this.validCount + that.validCount,
      this.invalidCount + that.invalidCount,
      this.trueNullCount + that.trueNullCount)

  def sum = validCount + invalidCount + trueNullCount

  def percentages:Array[Double] = {
    val dsum = sum.toDouble
    // Counts of 3, 1 and 0 give 0.75, 0.25 and 0.0, while a zero sum gives NaN in each.
    Array(validCount / dsum, invalidCount / dsum, trueNullCount / dsum)
  }
}

private[reveal] class RevealCounter(val data:Array[RevealStats]) extends Serializable {

  def +=(that: RevealCounter): RevealCounter =
    // Indexes by this array's length, so that must have at least as many slots.
    new RevealCounter((0 until this.data.length).map(i => this.data(i) += that.data(i)).toArray)
}

/**
 * Spark 2 accumulator
 * @param _value the accumulated counter
 */
private[reveal] class RevealAccumulatorV2(private var _value:RevealCounter) extends AccumulatorV2[RevealCounter, RevealCounter] {

  override def add(newValue: RevealCounter): Unit = _value = _value += newValue

  override def copy(): RevealAccumulatorV2 = new RevealAccumulatorV2(value)

  override def isZero(): Boolean = _value.data.map(_.sum).sum == 0L

  override def merge(other: AccumulatorV2[RevealCounter, RevealCounter]): Unit = add(other.value)

  /**
   * Keeps the slot count so that later element-wise adds line up.
   */
  override def reset(): Unit = _value = new RevealCounter(Array.fill[RevealStats](_value.data.length)(new RevealStats()))

  override def value(): RevealCounter = _value
}
