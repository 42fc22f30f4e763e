package com.ibm.spark.ingest

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

object InferTypesTest {
  /** A DataFrame of string columns; null stands for a missing value. */
  def frame(columns: String*)(rows: Seq[String]*): DataFrame =
    TestSpark.sqlContext.createDataFrame(TestSpark.sc.parallelize(rows.map(Row.fromSeq), 2),
      StructType(columns.map(StructField(_, StringType, nullable = true))))

  val people: DataFrame = frame("id", "joined", "score", "name")(
    Seq("1", "2019-03-14", "81.5", "Ann Lee"),
    Seq("2", "11/02/2018", "77.25", "Bob Stone"),
    Seq("3", "2020-07-30", "90", "Cara Diaz"),
    Seq(null, "2021-01-09", "65.75", "Dan Wu"))
}

class InferTypesTest {
  import InferTypesTest._

  private def inferred(df: DataFrame, col: String): String = df.schema(col).metadata.getString(InferTypes.TYPE)

  private def occurrence(df: DataFrame, col: String): Long = df.schema(col).metadata.getLong(InferTypes.OCCURRENCE)

  @Test def infersPrimitiveTypesIntoMetadata(): Unit = {
    val typed = people.inferTypes
    assertEquals("Long", inferred(typed, "id"))
    assertEquals("Date", inferred(typed, "joined"))
    assertEquals("Double", inferred(typed, "score"))
    assertEquals("String", inferred(typed, "name"))
    // three of four ids are whole numbers, the fourth is missing
    assertEquals(75L, occurrence(typed, "id"))
    val id = typed.schema("id").metadata
    assertEquals(Set("Long" -> 0.75, "NULL" -> 0.25),
      id.getStringArray(DISCOVERED_DATA_TYPES).zip(id.getDoubleArray(DISCOVERED_DATA_TYPE_PERCENTAGES)).toSet)
    assertEquals(50L, id.getLong(THRESHOLD))
    // the values themselves stay strings, and the date formats found are kept in the column spec
    assertEquals(StringType, typed.schema("id").dataType)
    assertTrue(typed.schema("joined").metadata.getMetadata("columnSpec").getStringArray("formats").contains("MM/dd/yyyy"))

    val printed = InferTypes.printTypes(typed)
    assertTrue(printed, printed.contains("id:{\"inferred_type\":\"Long\",\"inferred_occurrence\":\"75\",\"threshold\":\"50\""))
    assertEquals(4, printed.split("\n").length)
    // a type set over the inferred one with the metadata helper prints as well
    val retyped = typed.withColumn("id", typed("id").as("id", InferTypes.addInferredTypeMetaData("Double", 90, id)))
    assertTrue(InferTypes.printTypes(retyped).contains("id:{\"inferred_type\":\"Double\",\"inferred_occurrence\":\"90\""))
  }

  @Test def thresholdAndCandidateProportion(): Unit = {
    // 2 whole numbers, 1 fraction, 1 text: the candidate is the widest number type, Double, at 75 %
    val mixed = frame("m", "half")(Seq("1", "1"), Seq("2.5", "2"), Seq("3", "x"), Seq("text", "y"))
    val typed = mixed.inferTypes
    assertEquals("Double", inferred(typed, "m"))
    assertEquals(75L, occurrence(typed, "m"))
    assertEquals("Long", inferred(typed, "half"))
    // below the threshold the column falls back to String with the complementary share
    val strict = mixed.enrich.option(THRESHOLD, 75).inferTypes
    assertEquals("Double", inferred(strict, "m"))
    assertEquals("String", inferred(strict, "half"))
    assertEquals(50L, occurrence(strict, "half"))
    assertEquals(75L, strict.schema("half").metadata.getLong(THRESHOLD))
    // the same through the entry point of Python callers
    val options = new java.util.HashMap[String, Any]()
    options.put(THRESHOLD, 75)
    assertEquals("String", inferred(ExtensionUtils.inferTypes(mixed, options), "half"))
  }

  @Test def optionsColumnsColumnSpecAndLocale(): Unit = {
    val df = frame("a", "b", "amount")(Seq("1", "05.02.2020", "1.234,5"), Seq("2", "06.02.2020", "7,25"))
    val onlyA = df.enrich.option(EnrichOptions.COLUMNS, Array("a")).inferTypes
    assertEquals("Long", inferred(onlyA, "a"))
    assertFalse(onlyA.schema("b").metadata.contains(InferTypes.TYPE))

    val spec = Map("a" -> Map("type" -> "string"), "amount" -> Map("type" -> "Double", "locale" -> "de-DE"))
    val specified = df.enrich.option("columnSpec", spec).inferTypes
    assertEquals("String", inferred(specified, "a"))
    assertEquals("Date", inferred(specified, "b"))
    assertEquals("Double", inferred(specified, "amount"))
    assertEquals("de-DE", specified.schema("amount").metadata.getMetadata("columnSpec").getString("locale"))
    // without the locale the German numbers are no numbers
    assertEquals("String", inferred(df.inferTypes, "amount"))
    assertEquals("Double", inferred(df.enrich.option("locale", "de_DE").inferTypes, "amount"))
  }

  @Test def secondRunAndTypesInferredElsewhere(): Unit = {
    val first = people.enrich.option(THRESHOLD, 60).inferTypes
    // the second run takes the stored column spec without a data pass, and the stored threshold
    val second = first.inferTypes
    val id = second.schema("id").metadata
    assertEquals("Long", inferred(second, "id"))
    assertArrayEquals(Array[AnyRef]("Long"), id.getStringArray(DISCOVERED_DATA_TYPES).asInstanceOf[Array[AnyRef]])
    assertEquals(60L, id.getLong(THRESHOLD))
    assertEquals("Date", inferred(second, "joined"))

    // a column typed by Spark records its type, its nulls as NULL
    val typed = TestSpark.sqlContext.createDataFrame(TestSpark.sc.parallelize(Seq(Row(1, "a"), Row(null, "b"), Row(3, "c"))),
      StructType(Seq(StructField("n", IntegerType, nullable = true), StructField("s", StringType, nullable = true))))
    val n = typed.inferTypes.schema("n").metadata
    assertEquals("Integer", n.getString(InferTypes.TYPE))
    assertEquals(Set("NULL" -> 1.0 / 3, "Integer" -> 2.0 / 3),
      n.getStringArray(DISCOVERED_DATA_TYPES).zip(n.getDoubleArray(DISCOVERED_DATA_TYPE_PERCENTAGES)).toSet)
  }
}
