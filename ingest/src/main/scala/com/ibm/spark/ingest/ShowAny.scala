/*
 * Pairs a parallel array of labels with an array of numeric values, giving one case-class row per
 * label, ready for conversion to a DataFrame.
 */
package com.ibm.spark.ingest

import scala.collection.mutable.ArrayBuffer

case class dfForDistribViz(org: String, count: Long)
case class dfForViz(org: String, count: Double)

trait ShowAny {
  val debug = false
  def buildSeqFromArrLong(inputL: Array[String], inputV: Array[Long]): Seq[dfForDistribViz] = {
    val result = ArrayBuffer[dfForDistribViz]()
    // Loops over inputL's indices only, so inputV must be at least as long or the lookup throws;
    // extra values are ignored, and an empty inputL gives an empty Seq.
    for (j <- 0 to inputL.length - 1) {
      if (debug) println("buildSeqFromArrLong:" + j + ":" + inputL(j) + inputV(j))
      val r = dfForDistribViz(inputL(j), inputV(j))
      result += r
    }

    result
  }

  def buildSeqFromArrDouble(inputL: Array[String], inputV: Array[Double]): Seq[dfForViz] = {
    val result = ArrayBuffer[dfForViz]()
    for (j <- 0 to inputL.length - 1) {
      val r = dfForViz(inputL(j), inputV(j))
      result += r
    }

    result
  }
}
