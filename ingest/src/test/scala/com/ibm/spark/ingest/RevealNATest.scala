/*
 * Checks revealNA, which infers a type per column and marks values that are null or do not fit
 * that type. It keeps rows by mode (all or any selected column matching) and by filter (invalid,
 * null, valid). Marked values are shown either as the string wrapped in brackets or as a struct of
 * value and flag. Each column's metadata gets its valid, invalid and null shares. All tests start
 * from the same four-row frame.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import com.ibm.spark.ingest.discovery.PrimitiveUDF.MARKER
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

object RevealNATest {
  /** id and amount hold one invalid value each ("x", "abc"); id and name one null each. */
  val df: DataFrame = TestSpark.sqlContext.createDataFrame(TestSpark.sc.parallelize(Seq(
    Row("1", "10.5", "a"), Row("x", "2.5", "b"), Row(null, "abc", "c"), Row("4", "7", null)), 2),
    StructType(Seq("id", "amount", "name").map(StructField(_, StringType, nullable = true))))

  /**
   * Joins the Row.toString of each collected row with spaces, giving strings like [1,10.5,a].
   */
  def rows(d: DataFrame): String = d.collect().mkString(" ")

  def quality(d: DataFrame, col: String): Seq[Double] = d.schema(col).metadata.getDoubleArray(DISCOVERED_DATA_QUALITY).toSeq
}

class RevealNATest {
  import RevealNATest._

  /**
   * The options go through enrich into one call, so each test names only what it changes.
   */
  private def reveal(options: (String, Any)*): DataFrame = df.enrich.options(options.toMap).revealNA

  @Test def revealsInvalidValuesAsBracketedStrings(): Unit = {
    val revealed = reveal("mode" -> "any", "filter" -> "invalid", "brackets" -> ("[", "]"))
    // Only rows 2 and 3 hold an invalid value, and the null id in row 3 is left undecorated.
    assertEquals("[[x],2.5,b] [null,[abc],c]", rows(revealed))
    assertEquals(StringType, revealed.schema("id").dataType)
    assertEquals("Long", revealed.schema("id").metadata.getString(REVEALED_TYPE))
    // valid, invalid and null shares of every column
    assertEquals(Seq(0.5, 0.25, 0.25), quality(revealed, "id"))
    assertEquals(Seq(0.75, 0.25, 0.0), quality(revealed, "amount"))
    assertEquals(Seq(0.75, 0.0, 0.25), quality(revealed, "name"))
    assertTrue(InferTypes.printTypes(revealed).contains("\"DiscoveredDataQuality\":[0.5, 0.25, 0.25]"))
  }

  @Test def revealsInvalidValuesAsStructs(): Unit = {
    val revealed = reveal("type" -> "struct", "mode" -> "any", "filter" -> "invalid")
    assertEquals(StructType(Seq(StructField("value", StringType), StructField("revealed", BooleanType))),
      revealed.schema("amount").dataType)
    assertEquals(StringType, revealed.schema("name").dataType)
    // Valid values carry false and invalid ones true, while the null id stays a plain null.
    assertEquals("[[x,true],[2.5,false],b] [null,[abc,true],c]", rows(revealed))
    assertEquals(Seq(0.5, 0.25, 0.25), quality(revealed, "id"))
  }

  @Test def filtersModesAndColumns(): Unit = {
    // "all": every selected column must match; the default filter takes nulls and invalid values
    assertEquals("", rows(reveal()))
    assertEquals("", rows(df.revealNA))
    // Filter names match regardless of case, and only the first row is valid in every column.
    assertEquals("[1,10.5,a]", rows(reveal("filter" -> "Valid")))
    // With mode any, every row holding a null or an invalid value is kept, which is rows 2, 3 and
    // 4.
    assertEquals("[x,2.5,b] [null,abc,c] [4,7,null]", rows(reveal("mode" -> "any")))
    assertEquals("[null,abc,c] [4,7,null]", rows(reveal("mode" -> "any", "filter" -> "NULL")))
    // The null filter keeps rows 3 and 4, and the invalid abc is still flagged true in row 3.
    assertEquals("[null,[abc,true],c] [[4,false],[7,false],null]",
      rows(reveal("type" -> "struct", "mode" -> "any", "filter" -> "null")))
    // only the named columns are inferred, revealed and filtered on
    val amount = reveal("mode" -> "any", "columns" -> Array("amount"))
    // Only amount is checked, so the x in id no longer selects row 2.
    assertEquals("[null,abc,c]", rows(amount))
    assertFalse(amount.schema("id").metadata.contains(DISCOVERED_DATA_QUALITY))
    assertEquals(Seq(0.75, 0.25, 0.0), quality(amount, "amount"))
  }

  @Test def decorationPassAndDictionary(): Unit = {
    // pass keeps every row; a single bracket opens only
    assertEquals("[1,10.5,a] [*x,2.5,b] [null,*abc,c] [4,7,null]", rows(reveal("pass" -> true, "brackets" -> "*")))
    // suppressBrackets keeps the marker on invalid values
    val marked = reveal("mode" -> "any", "filter" -> "invalid", "suppressBrackets" -> true, "brackets" -> "*")
    // Row 2's marker sits on id and row 3's on amount, because row 3's id is null, so the first
    // non-null of the two columns is read.
    assertEquals(Seq(MARKER + "x", MARKER + "abc"), marked.collect().map(r => Option(r.getString(0)).getOrElse(r.getString(1))).toSeq)
    // a dictionary makes the strings outside it invalid
    val dictionary = reveal("mode" -> "any", "filter" -> "invalid", "dictionary" -> Array("a", "b"), "brackets" -> ("<", ">"))
    // The dictionary makes c in name invalid. Row 4, whose only flaw is a null name, is not kept,
    // because the filter asks for invalid values.
    assertEquals("[<x>,2.5,b] [null,<abc>,<c>]", rows(dictionary))
    // name now has a and b valid, c invalid and one null.
    assertEquals(Seq(0.5, 0.25, 0.25), quality(dictionary, "name"))
  }
}
