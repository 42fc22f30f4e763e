/*
 * Checks that convert casts each string column to the type inferTypes finds for it, turns values
 * that do not fit into null, and lets a column spec's type override inference. Rows are sorted by
 * name before the comparison, so the assertions do not depend on collect order across two
 * partitions.
 */
package com.ibm.spark.ingest

import java.sql.Date

import com.ibm.spark.ingest.Extensions._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class ConvertTest {

  @Test def convertsValuesToInferredTypes(): Unit = {
    val converted = InferTypesTest.people.convert
    assertEquals(Seq(LongType, DateType, DoubleType, StringType), converted.schema.fields.map(_.dataType).toSeq)
    assertEquals("Long", converted.schema("id").metadata.getString(InferTypes.TYPE))
    val rows = converted.orderBy("name").collect()
    assertEquals(Row(1L, Date.valueOf("2019-03-14"), 81.5, "Ann Lee"), rows(0))
    // 11/02/2018 read by the discovered format MM/dd/yyyy
    assertEquals(Row(2L, Date.valueOf("2018-11-02"), 77.25, "Bob Stone"), rows(1))
    // The fourth name in order has a null id in the input, and it stays null in the Long column.
    assertEquals(Row(null, Date.valueOf("2021-01-09"), 65.75, "Dan Wu"), rows(3))

    // values that do not fit the inferred type become null; a column spec decides the type
    val df = InferTypesTest.frame("n", "when")(Seq("1", "31.01.2020"), Seq("2", "01.02.2020"), Seq("x", "n/a"))
    // The dotted dates parse as day, month, year, while x and n/a fit neither Long nor Date.
    val byInference = df.convert.collect()
    assertEquals(Seq(1L, 2L, null), byInference.map(_.get(0)).toSeq)
    assertEquals(Seq(Date.valueOf("2020-01-31"), Date.valueOf("2020-02-01"), null), byInference.map(_.get(1)).toSeq)
    val bySpec = df.enrich.option("columnSpec", Map("n" -> Map("type" -> "Double"))).convert
    assertEquals(DoubleType, bySpec.schema("n").dataType)
    assertEquals(Seq(1.0, 2.0, null), bySpec.collect().map(_.get(0)).toSeq)
  }
}
