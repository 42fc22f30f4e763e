/*
 * Derives a Spark schema from a sequence of sample values, giving one nullable field per value,
 * typed by the value's runtime class and named by its position.
 */
package com.ibm.spark.ingest.kafka

import org.apache.spark.sql.types._

object SchemaBuilder extends App {
  def build(f: Seq[Any]):List[StructField] = {
    def process(f: Seq[Any], acc:List[StructField]):List[StructField] = {
      // The accumulator's size before prepending is the value's zero-based position, so for (true,
      // 3L, "x") the fields are named C0, C1 and C2.
      f.foldLeft(acc)((l:List[StructField], a:Any) =>
        if (this.isPrimitive(a))
          asPrimitive(a, l.size) :: l
        else
          throw new UnsupportedOperationException()
      )
    }
    // Prepending builds the list back to front, so reversing restores input order; empty input
    // yields an empty list.
    process(f, Nil).reverse
  }

  /**
   * Any value outside the eight listed types, including null, throws
   * UnsupportedOperationException.
   */
  def asPrimitive(a: Any, i: Int) = {
    val name = "C" + i
    a match {
      case a: Boolean => StructField(name, BooleanType, true)
      case a: Byte => StructField(name, ByteType, true)
      case a: Short => StructField(name, ShortType, true)
      case a: Int => StructField(name, IntegerType, true)
      case a: Long => StructField(name, LongType, true)
      case a: Float => StructField(name, FloatType, true)
      case a: Double => StructField(name, DoubleType, true)
      case a: String => StructField(name, StringType, true)
      case _ => throw new UnsupportedOperationException()
    }
  }

  def isPrimitive(a: Any) = {
    a match {
      case a: Boolean => true
      case a: Byte => true
      case a: Short => true
      case a: Int => true
      case a: Long => true
      case a: Float => true
      case a: Double => true
      case a: String => true
      case _ => throw new UnsupportedOperationException()
    }
  }
}
