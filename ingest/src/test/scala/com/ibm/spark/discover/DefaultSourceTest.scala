/*
 * Checks that the discover data source reads CSV, JSON and Parquet files through one format name,
 * tags loaded columns with a catalog key, and writes through the given save mode. A single test
 * writes fixture files into a fresh temporary directory. It loads each file through the same
 * format and compares columns and rows, then saves and reloads.
 */
package com.ibm.spark.discover

import java.io.File
import java.nio.file.Files

import com.ibm.spark.ingest.TestSpark
import org.junit.Assert._
import org.junit.Test

class DefaultSourceTest {

  private val FORMAT = "com.ibm.spark.discover"

  @Test def readsAndWritesTheDiscoveredType(): Unit = {
    val sqlContext = TestSpark.sqlContext
    val dir = Files.createTempDirectory("discover").toFile
    Files.write(new File(dir, "people.csv").toPath, "name,age\nann,30\nbob,40\n".getBytes("UTF-8"))
    Files.write(new File(dir, "people.json").toPath, "{\"name\":\"ann\",\"age\":30}\n".getBytes("UTF-8"))

    val csv = sqlContext.read.format(FORMAT).option("header", "true").load(s"$dir/people.csv")
    assertEquals(Seq("name", "age"), csv.columns.toSeq)
    assertEquals(Seq("ann,30", "bob,40"), csv.collect().map(_.mkString(",")).toSeq.sorted)
    // the load is recorded in the catalog, which ties the frame to its entry
    assertTrue(csv.schema("name").metadata.contains("__uuid"))

    val json = sqlContext.read.format(FORMAT).load(s"$dir/people.json")
    // Spark's JSON inference orders the fields by name, so age comes first, and it holds a Long
    // rather than an Int.
    assertEquals(Seq("age", "name"), json.columns.toSeq)
    assertEquals(30L, json.collect()(0).getLong(0))

    csv.write.parquet(s"$dir/people.parquet")
    // The Parquet copy is written by Spark's own writer and read back through the discover format,
    // giving both rows.
    assertEquals(2L, sqlContext.read.format(FORMAT).load(s"$dir/people.parquet").count())

    csv.write.format(FORMAT).mode("overwrite").save(s"$dir/out.csv")
    assertEquals(Seq("ann,30", "bob,40"),
      sqlContext.read.csv(s"$dir/out.csv").collect().map(_.mkString(",")).toSeq.sorted)
    try {
      // A second save to the existing output must fail with Spark's already-exists error, which
      // shows that the requested mode is passed on to the writer.
      csv.write.format(FORMAT).mode("errorifexists").save(s"$dir/out.csv")
      fail("the save mode must reach the writer")
    } catch {
      case e: org.apache.spark.sql.AnalysisException => assertTrue(e.getMessage, e.getMessage.contains("already exists"))
    }
  }
}
