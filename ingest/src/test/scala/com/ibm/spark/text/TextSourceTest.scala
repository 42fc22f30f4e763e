/*
 * Reads text files through the text data source in this package, one row per document. The test
 * checks the path and content for a directory, and that blank lines are dropped from the content.
 * It also checks that includeMetadata adds a Metadata column of JSON with a text/plain
 * Content-Type, and the error raised when no path is given.
 */
package com.ibm.spark.text

import java.nio.file.Files

import com.ibm.spark.ingest.TestSpark
import org.junit.Assert._
import org.junit.Test

class TextSourceTest {

  @Test def loadsPathContentAndMetadataPerDocument(): Unit = {
    val dir = Files.createTempDirectory("text").toFile
    Files.write(dir.toPath.resolve("a.txt"), "first line\n\nsecond line\n".getBytes("UTF-8"))
    Files.write(dir.toPath.resolve("b.txt"), "other document\n".getBytes("UTF-8"))

    val rows = TestSpark.sqlContext.read.format("com.ibm.spark.text").load(dir.getPath)
      .collect().map(r => (r.getString(0), r.getString(1))).sortBy(_._1)
    assertEquals(2, rows.length)
    assertTrue(rows(0)._1.endsWith("/a.txt"))
    // The empty line between the two lines is gone from the content.
    assertEquals("first line\nsecond line\n", rows(0)._2)
    assertEquals("other document\n", rows(1)._2)

    val withMeta = TestSpark.sqlContext.read.format("com.ibm.spark.text").option("includeMetadata", "true")
      .load(dir.getPath + "/b.txt")
    // With includeMetadata the columns are Path, Content and Metadata, in that order.
    assertEquals(Seq("Path", "Content", "Metadata"), withMeta.columns.toSeq)
    val metadata = withMeta.collect()(0).getString(2)
    val contentType = org.json4s.jackson.JsonMethods.parse(metadata) \ "Content-Type"
    assertTrue(metadata, contentType.values.toString.startsWith("text/plain"))

    try {
      TestSpark.sqlContext.read.format("com.ibm.spark.text").load()
      fail("a missing path must fail")
    } catch {
      case e: RuntimeException => assertEquals("'path' must be specified for CSV data.", e.getMessage)
    }
  }
}
