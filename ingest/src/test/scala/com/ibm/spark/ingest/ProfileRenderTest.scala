/*
 * Checks profile, which stores per-column statistics, histograms and top categories in column
 * metadata, and render, which turns that metadata into (column, label, value) rows. A shared
 * eleven-row frame with one all-null row is profiled once with three bins. The tests read the
 * metadata arrays directly and render each mode. They also probe missing values, single-value
 * histograms and refused modes.
 */
package com.ibm.spark.ingest

import java.sql.Date

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

object ProfileRenderTest {
  import TestSpark.sqlContext.implicits._

  /** n: 1..10 and a null; s: a x5, b x3, c x2 and a null; d: 2020-01-01..10 and a null */
  lazy val df: DataFrame = ((1 to 10).map(i => (Option(i), Option("aaaaabbbcc".substring(i - 1, i)),
    Option(Date.valueOf("2020-01-%02d".format(i))))) :+ ((None, None, None))).toDF("n", "s", "d")

  /**
   * This is lazy, so it is computed on first use, and every test then reuses this one profiled
   * frame.
   */
  lazy val profiled: DataFrame = df.enrich.option("bins", 3).profile
}

class ProfileRenderTest {
  import ProfileRenderTest._
  import TestSpark.sqlContext.implicits._

  /**
   * Keeps the rendered rows of one column as (label, value) pairs, taking fields 1 and 2 of each
   * row.
   */
  private def rows(d: DataFrame, column: String): Seq[(String, Any)] =
    d.where(d("column") === column).collect().map(r => (r.getString(1), r.get(2))).toSeq

  @Test def profile(): Unit = {
    val n = profiled.schema("n").metadata
    assertEquals(ProfileUtils.CONTINUOUS_STATISTICS.toSeq, n.getStringArray("StatsNames").toSeq)
    val stats = n.getStringArray("Stats").map(_.toDouble)
    // Fourteen values line up with the names above. The first, 10, counts the ten non-null values,
    // and the fifth, 5.5, is the mean of 1 to 10.
    assertEquals(14, stats.length)
    Seq(10.0, 1.0, 10.0, 9.0, 5.5, 3.4142, 9.1667, 3.0277, 0.9574, 0.5505, 0.0, 0.6870, -1.2, 1.3342)
      .zip(stats).foreach { case (e, a) => assertEquals(e, a, 1e-4) }
    // Three bins over 1 to 10 are 3 wide, and the leading -Double.MaxValue boundary opens the bin
    // for missing values.
    assertEquals(Seq(-Double.MaxValue, 1.0, 4.0, 7.0, 10.0), n.getDoubleArray("Bins").toSeq)
    // The counts are the null row, then 1 to 3, 4 to 6, and 7 to 10 with the last bin keeping its
    // upper edge, summing to 11.
    assertEquals(Seq(1L, 3L, 3L, 4L), n.getLongArray("Values").toSeq)
    assertEquals(52, n.getDoubleArray("Bins2").length)
    // The second histogram counts every row, the null row included.
    assertEquals(11L, n.getLongArray("Values2").sum)

    val d = profiled.schema("d").metadata
    assertEquals(Seq("N/A", "2020-01-01", "2020-01-04", "2020-01-07", "2020-01-10"), d.getStringArray("Bins").toSeq)
    assertEquals(Seq(1L, 3L, 3L, 4L), d.getLongArray("Values").toSeq)

    val s = profiled.schema("s").metadata
    assertEquals(Seq("count", "categories", "mode"), s.getStringArray("StatsNames").toSeq)
    // The figure of three categories leaves out the missing value, which still appears below as
    // the empty label.
    assertEquals(Seq("11", "3", "a"), s.getStringArray("Stats").toSeq)
    assertEquals(Seq("a", "b", "c", ""), s.getStringArray("Labels").toSeq)
    assertEquals(Seq(5L, 3L, 2L, 1L), s.getLongArray("Values").toSeq)
    // Percentages divide by all eleven rows, so a's count of 5 gives 5/11.
    assertEquals(5.0 / 11, s.getDoubleArray("Percentages")(0), 1e-9)

    // options: columns, categories (top-N), useInferredType
    val some = df.enrich.option("columns", Array("s")).option("categories", 2).profile
    assertFalse(some.schema("n").metadata.contains("Stats"))
    assertEquals(Seq("a", "b"), some.schema("s").metadata.getStringArray("Labels").toSeq)
    val strings = Seq("1", "2", "4", "8").toDF("v")
    val inferred = strings.enrich.option("useInferredType", true).profile.schema("v").metadata
    assertEquals(ProfileUtils.CONTINUOUS_STATISTICS.toSeq, inferred.getStringArray("StatsNames").toSeq)
    // With useInferredType the strings are profiled as numbers, and the fifth statistic is the
    // mean, (1+2+4+8)/4 = 3.75.
    assertEquals("3.75", inferred.getStringArray("Stats")(4))

    val printed = ExtensionUtils.printProfile(df.inferTypes.profile)
    assertTrue(printed, printed.contains("n:{") && printed.contains("\"StatsNames\"") && printed.contains("s:{"))
  }

  @Test def render(): Unit = {
    assertEquals(Seq(("a", 5L), ("b", 3L), ("c", 2L), ("", 1L)), rows(profiled.render("labels"), "s"))
    val stats = rows(profiled.render("stats"), "n")
    assertEquals(ProfileUtils.CONTINUOUS_STATISTICS.toSeq, stats.map(_._1))
    assertEquals(5.5, stats(4)._2.asInstanceOf[Double], 1e-9)
    // The missing-value bin renders as NaN-NaN and every other bin as lower-upper, so five
    // boundaries give four rows.
    assertEquals(Seq(("NaN-NaN", 1L), ("1.0-4.0", 3L), ("4.0-7.0", 3L), ("7.0-10.0", 4L)),
      rows(profiled.render("histogram"), "n"))
    // In the same way, the 52 boundaries of the second histogram give 51 rows.
    assertEquals(51, rows(profiled.render("histogram2"), "n").length)
    assertEquals(Seq(("N/A-N/A", 1L), ("2020-01-01-2020-01-04", 3L), ("2020-01-04-2020-01-07", 3L),
      ("2020-01-07-2020-01-10", 4L)), rows(profiled.render("datetime"), "d"))
    val types = rows(df.inferTypes.render("types"), "n")
    assertTrue(types.toString, types.exists(_._1 == "Integer"))
  }

  @Test def rules(): Unit = {
    // NaN and null are missing values, counted in the leading NaN bin; one value gives one bin
    val x = Seq(Some(2.5), Some(Double.NaN), None, Some(2.5)).toDF("x").enrich.option("bins", 4).profile
    // Only 2.5 remains once NaN and null are set aside, so the single bin runs from 2.5 to 2.5.
    assertEquals(Seq(-Double.MaxValue, 2.5, 2.5), x.schema("x").metadata.getDoubleArray("Bins").toSeq)
    // The two missing values come first, then the two 2.5s.
    assertEquals(Seq(2L, 2L), x.schema("x").metadata.getLongArray("Values").toSeq)
    assertEquals("2", x.schema("x").metadata.getStringArray("Stats")(0))
    assertEquals("null", x.schema("x").metadata.getStringArray("Stats")(11))
    // missing values compete for the top categories as the empty label
    val c = Seq(None, None, None, Some("u"), Some("v"), Some("v")).toDF("c").enrich.option("categories", 2).profile
    val cm = c.schema("c").metadata
    // The three nulls outnumber v, so the empty label leads, and u drops out of the top two.
    assertEquals(Seq("", "v"), cm.getStringArray("Labels").toSeq)
    assertEquals(Seq(0.5, 2.0 / 6), cm.getDoubleArray("Percentages").toSeq)
    // The figures are six rows and two categories, but the mode is v, because the missing label
    // does not take part in the mode.
    assertEquals(Seq("6", "2", "v"), cm.getStringArray("Stats").toSeq)
    // columns without profile metadata render no rows; unknown modes are refused
    assertEquals(0L, df.render("stats").count())
    assertEquals(0L, df.enrich.option("columns", Array("s")).profile.render("histogram").count())
    // Render.apply throws for a mode that matches none of its cases.
    try { df.render("pie"); fail() } catch { case _: IllegalArgumentException => }
  }
}
