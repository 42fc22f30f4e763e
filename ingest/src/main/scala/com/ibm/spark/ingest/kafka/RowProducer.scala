/*
 * Turns one key/value pair into a row's column values, in order.
 */
package com.ibm.spark.ingest.kafka

trait RowProducer[K, V] extends Serializable {

  def createRow(k: K, v: V): Seq[Any]

}
