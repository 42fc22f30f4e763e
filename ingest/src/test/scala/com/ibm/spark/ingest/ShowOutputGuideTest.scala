/*
 * Checks the notebook-facing outputs. showProfile and showTypes print %sql paragraphs and register
 * temporary tables named by view and column index. output and classification return JSON.
 * register, guide and the helper guide lookup return names and text. Console output is captured
 * through Console.withOut so that the printed text can be searched.
 */
package com.ibm.spark.ingest

import java.io.ByteArrayOutputStream

import com.ibm.spark.ingest.Extensions._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

class ShowOutputGuideTest {
  import ProfileRenderTest.df

  private def printed(f: => Unit): String = {
    val out = new ByteArrayOutputStream
    // Console.withOut redirects the Scala console only while f runs.
    Console.withOut(out)(f)
    out.toString("UTF-8")
  }

  @Test def showProfileAndShowTypes(): Unit = {
    val typed = df.inferTypes
    val shown = printed(typed.profile.showProfile)
    // The table suffix joins the first and last column names.
    val t = "n_to_d_cols"
    // Each line names a table prefix and a dropdown whose default and options are column indexes
    // with names. s is offered for value counts, n for stats and histogram, d for dates, and all
    // three for types.
    Seq(s"%sql\nselect * from valueDistrib_$t$${Select column to view value distribution=1,1(s)}",
      s"%sql\nselect * from stats_$t$${Select column to view stats=0,0(n)}",
      s"%sql\nselect * from histogram_$t$${Select column to view histogram=0,0(n)}",
      s"%sql\nselect * from dateDistrib_$t$${Select column to view timestamp distribution=2,2(d)}",
      s"%sql\nselect * from typeDistrib_$t$${Select column to view type distribution=0,0(n)|1(s)|2(d)}")
      .foreach(line => assertTrue(shown, shown.contains(line)))
    val sql = TestSpark.sqlContext
    // Tables are named by suffix plus column index. Index 1 is s, whose counts match the profile's
    // top categories.
    assertEquals(Seq(5L, 3L, 2L, 1L), sql.table(s"valueDistrib_${t}1").collect().map(_.getLong(1)).toSeq)
    assertEquals(14L, sql.table(s"stats_${t}0").count())
    assertEquals(11L, sql.table(s"histogram_${t}0").count())
    // The date histogram sums to all eleven rows, the null row included.
    assertEquals(11L, sql.table(s"dateDistrib_${t}2").collect().map(_.getLong(1)).sum)
    assertEquals(2L, sql.table(s"typeDistrib_${t}0").count())

    val types = printed(typed.showTypes)
    assertTrue(types, types.contains(s"select * from typesDiscovery_$t$${Select column to view discovered data types=0,0(n)|1(s)|2(d)}"))
    assertTrue(sql.table(s"typesDiscovery_${t}0").count() > 0)
  }

  @Test def output(): Unit = {
    // The output JSON carries the row count, the column names, all rows and per-column metrics.
    val json = parse(df.inferTypes.profile.output)
    assertEquals(JInt(11), json \ "count")
    assertEquals(List("n", "s", "d"), (json \ "columns").children.map(_.values))
    val rows = (json \ "rows").children
    assertEquals(11, rows.length)
    assertEquals(List(JInt(1), JString("a"), JString("2020-01-01")), rows.head.children)
    // The all-null last row comes out as JSON nulls.
    assertEquals(List(JNull, JNull, JNull), rows.last.children)
    assertEquals(JString("a"), (json \ "metrics" \ "s" \ "Labels").children.head)
    // a column without an inferred type is left out of the types as well; none at all gives empty lists
    val extra = parse(df.inferTypes.profile.withColumn("x", org.apache.spark.sql.functions.lit(1)).output)
    // The types are lower-cased Spark type names of the three inferred columns.
    assertEquals(List("integer", "string", "date"), (extra \ "types").children.map(_.values))
    val untyped = parse(df.output)
    // Without inferTypes no column is listed, but every row still is.
    assertEquals((JArray(Nil), JArray(Nil), 11), (untyped \ "columns", untyped \ "types", (untyped \ "rows").children.length))
  }

  @Test def classification(): Unit = {
    val json = parse(df.inferTypes.classification.json) \ "classification"
    assertEquals(JInt(11), json \ "num_records")
    assertEquals(JInt(3), json \ "num_columns")
    assertEquals(List("n", "s", "d"), (json \ "columns" \ "name").children.map(_.values))
    assertEquals(JString("Integer"), (json \ "columns").children.head \ "type")
  }

  @Test def registerAndGuide(): Unit = {
    // The registered name is dataset followed by a number, even when the name option is set.
    assertTrue(df.register.matches("dataset\\d+"))
    assertTrue(df.enrich.option("name", "x").register.matches("dataset\\d+"))
    assertTrue(printed(guide()).contains("df.profile"))
    assertTrue(printed(guide("Profile")).contains("useInferredType"))
    assertTrue(ExtensionUtils.guide("render").contains("histogram2"))
    // An unknown topic yields a message that names the resource path built from the topic.
    assertEquals("The guide for /guide/python/nothing.txt not found", ExtensionUtils.guide("nothing"))
  }
}
