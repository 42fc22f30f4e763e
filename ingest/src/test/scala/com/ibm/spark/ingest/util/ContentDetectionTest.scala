/*
 * Tests ContentDetection, which works out the content type of a location and the file pattern to
 * read for a single file, a directory of mixed files, a glob or a zip archive. mixedDir builds a
 * temp directory with two CSV files, one JSON file and two files that must not be counted. detect
 * wraps a location and an optional preferred format. The second test covers the path helpers,
 * file-system lookup by scheme, and the mappings from extension to MIME type and from MIME type to
 * data source name.
 */
package com.ibm.spark.ingest.util

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.ibm.spark.ingest.TestSpark
import org.junit.Assert._
import org.junit.Test

class ContentDetectionTest {

  private def write(dir: File, name: String, text: String): String = {
    // Returns the path as a string, so it can be passed straight to detect.
    Files.write(new File(dir, name).toPath, text.getBytes("UTF-8")); new File(dir, name).getPath
  }

  private def detect(spec: String, preferred: String = "") = new ContentDetection(Some(spec), preferred, TestSpark.sqlContext)

  private def mixedDir(): File = {
    val dir = Files.createTempDirectory("cd").toFile
    write(dir, "a.csv", "x,y\n1,2\n"); write(dir, "b.csv", "x,y\n3,4\n"); write(dir, "c.json", "{\"x\":1}\n")
    // An underscore file and a hidden checksum file, both of which counting must ignore.
    write(dir, "_SUCCESS", ""); write(dir, ".a.csv.crc", "")
    dir
  }

  @Test def discoversFilesDirectoriesGlobsAndArchives(): Unit = {
    val dir = mixedDir()
    val d = dir.getPath
    assertEquals("application/json", detect(s"$d/c.json").discover().contentType.toString)
    // With no preference the most frequent type wins: two CSV files against one JSON file gives a
    // *.csv pattern.
    val frequent = detect(d).discover()
    assertEquals(("text/csv", s"$d/*.csv"), (frequent.contentType.toString, frequent.filePath))
    // A preferred format overrides the count.
    assertEquals(s"$d/*.json", detect(d, "json").discover().filePath)
    assertEquals("application/json", detect(s"$d/*.json").discover().contentType.toString)
    // Avro and Parquet are judged from the extension alone; these files don't exist.
    assertEquals("application/avro", detect(d).discoverFilePattern("/x/y.avro").contentType.toString)
    assertEquals("application/parquet", detect(d).discoverFilePattern("/x/y.parquet").contentType.toString)

    // hidden and underscore files are not counted; subfolders are walked
    assertEquals(Map("text/csv" -> "2", "application/json" -> "1"), detect(d).discoverDirectory().toMap)
    val sub = new File(dir, "sub"); sub.mkdir(); write(sub, "d.csv", "x,y\n5,6\n"); write(sub, "e.json", "{\"x\":2}\n")
    // The counts come back as strings and include the subfolder, which raises CSV to 3 and JSON to
    // 2.
    assertEquals(Map("text/csv" -> "3", "application/json" -> "2"), detect(d).discoverDirectory().toMap)
    val content = detect(s"$d/*.json").discoverDirectoryContent()
    assertEquals(1, content.size)
    // Each entry carries the type second, the file text third, and metadata text with a
    // Content-Type key fourth.
    assertEquals(("application/json", "{\"x\":1}"), (content.head._2, content.head._3.trim))
    assertTrue(content.head._4, content.head._4.contains("\"Content-Type\""))

    val zip = new File(dir, "z.zip")
    val out = new ZipOutputStream(new FileOutputStream(zip))
    for (e <- Seq("one.csv", "sub/", "sub/two.json")) {
      // Folder entries end in a slash and get no data, while each file holds one line.
      out.putNextEntry(new ZipEntry(e)); if (!e.endsWith("/")) out.write("1\n".getBytes); out.closeEntry()
    }
    out.close()
    assertEquals("application/zip", detect(zip.getPath).discover().contentType.toString)
    // Members are named by the zip path joined with their inner path, and the folder entry gives
    // no member.
    assertEquals(Seq(("text/csv", zip.getPath + "/one.csv"), ("application/json", zip.getPath + "/sub/two.json")),
      detect(zip.getPath).discoverCompressPattern(zip.getPath).map(m => (m.contentType.toString, m.filePath)).toSeq)
  }

  @Test def namesPathsAndMappings(): Unit = {
    val dir = mixedDir()
    val cd = detect(dir.getPath)
    // Wildcards and bracket sets count as globbing, but an underscore doesn't.
    assertTrue(cd.isGlobbingExpression("/d/*.csv") && cd.isGlobbingExpression("/d/[ab].csv"))
    assertFalse(cd.isGlobbingExpression("/d/a.csv") || cd.isGlobbingExpression("/d/a_b.csv"))
    assertEquals("/a/b", cd.getParentDirectory("/a/b/c.txt"))
    // A trailing slash is dropped before the parent is taken, and the temp directory's own path
    // comes back unchanged.
    assertEquals("/a", cd.getParentDirectory("/a/b/"))
    assertEquals(dir.getPath, cd.getParentDirectory(dir.getPath))
    // A preferred format with no matching files gives null.
    assertNull(detect(dir.getPath, "pdf").discover())
    // a location of another scheme gets its own file system, not the one cached for the first
    assertEquals("file", ConfigUtils.getFileSystem(Some(dir.getPath)).getUri.getScheme)
    assertEquals("ftp", ConfigUtils.getFileSystem(Some("ftp://localhost/data")).getUri.getScheme)

    // Extension matching ignores case for CSV, and txt also maps to text/csv.
    assertEquals(Seq("text/csv", "text/tab-separated-values", "application/parquet", "application/json", "text/csv", "text/csv"),
      Seq("csv", "tsv", "parquet", "json", "CSV", "txt").map(CommonMediaTypes.convertToMimeType))
    import DataSourceTypes._
    // text/plain reads as CSV, application/pdf falls back to the text source, and an unmapped type
    // gives unknown.
    assertEquals(Seq(SPARK_CSV, SPARK_CSV, SPARK_AVRO, "org.apache.spark.sql.parquet", "org.apache.spark.sql.json", SPARK_TEXT, "unknown"),
      Seq("text/csv", "text/plain", "application/avro", "application/parquet", "application/json", "application/pdf", "image/png")
        .map(getPackageName))
  }
}
