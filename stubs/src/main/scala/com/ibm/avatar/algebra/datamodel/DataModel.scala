// Stand-in for the text analytics engine's data model (tuples, spans, schemas, accessors) (not the
// real library; see README). Only the members its callers use.
package com.ibm.avatar.algebra.datamodel

import java.util

/** A region [begin, end) of a document's text. */
class Span(text: String, begin: Int, end: Int) {
  def getText: String = text.substring(begin, end)
}

/** One row of a view (or the document itself): values by field position. */
class Tuple(size: Int) {
  private[avatar] val values: Array[Any] = new Array[Any](size)
}

/** Kind of a tuple field: a span over the document or plain text. */
class FieldType private (val name: String, isSpan: Boolean) {
  def getIsSpan(): Boolean = isSpan
}

object FieldType {
  val SPAN_TYPE = new FieldType("Span", true)
  val TEXT_TYPE = new FieldType("Text", false)
}

/** Reads a field of a tuple. */
class FieldGetter[T](index: Int) {
  def getVal(tup: Tuple): T = tup.values(index).asInstanceOf[T]
}

/** Writes a text field of a tuple. */
class TextSetter(index: Int) {
  def setVal(tup: Tuple, value: String): Unit = tup.values(index) = value
}

/** Names and types of a tuple's fields. */
class TupleSchema(names: Array[String], types: Array[FieldType]) {

  def size(): Int = names.length

  def getFieldNameByIx(i: Int): String = names(i)

  def getFieldTypeByIx(i: Int): FieldType = types(i)

  def createTup: Tuple = new Tuple(names.length)

  def spanAcc(name: String): FieldGetter[Span] = new FieldGetter[Span](indexOf(name, FieldType.SPAN_TYPE))

  def textSetter(name: String): TextSetter = new TextSetter(indexOf(name, FieldType.TEXT_TYPE))

  private def indexOf(name: String, tpe: FieldType): Int = {
    val i = names.indexOf(name)
    if (i < 0 || types(i) != tpe)
      throw new IllegalArgumentException(s"No ${tpe.name} field named '$name' in schema (${names.mkString(", ")})")
    i
  }
}

/** The tuples one view produced for a document, in document order. */
class TupleList(schema: TupleSchema, tuples: Seq[Tuple]) {

  def getSchema(): TupleSchema = schema

  def size(): Int = tuples.size

  def iterator(): util.Iterator[Tuple] = {
    val it = tuples.iterator
    new util.Iterator[Tuple] {
      override def hasNext: Boolean = it.hasNext
      override def next(): Tuple = it.next()
    }
  }
}
