/*
 * Exercises the file helpers against the local file system and a stubbed data lake server. It
 * covers copying from a URI, uploading a file or a directory of part files to an asset URL,
 * deleting, and resolving paths under SERVICE_HOME. The upload test starts the stub and creates an
 * asset through the client to get its URL. It stops the stub in finally.
 */
package com.ibm.spark.ingest

import java.io.File
import java.nio.file.Files

import com.ibm.spark.ingest.async._
import com.ibm.spark.ingest.stubs.DataLakeServer
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

class FileUtilsTest {

  /**
   * Writes the text as UTF-8 and returns the file's path, for use as a source.
   */
  private def write(dir: File, name: String, text: String): String = {
    Files.write(new File(dir, name).toPath, text.getBytes("UTF-8")); new File(dir, name).getPath
  }

  private def read(path: String) = new String(Files.readAllBytes(new File(path).toPath), "UTF-8")

  @Test def storesUploadsAndDeletes(): Unit = {
    val lake = new DataLakeServer("token").start()
    try {
      val dir = Files.createTempDirectory("files").toFile
      val src = write(dir, "src.txt", "hello")
      assertTrue(FileUtils.store(new File(src).toURI.toString, s"$dir/copy.txt"))
      assertEquals("hello", read(s"$dir/copy.txt"))
      // store reports a missing source by returning false instead of throwing.
      assertFalse(FileUtils.store(new File(dir, "missing").toURI.toString, s"$dir/x.txt"))

      val context = AsyncContext(DatalakeService(lake.url, "token"), CloudantService("db", "u", "p"), "lake", "{}")
      val (id, url) = DataLakeClient.createAsset(parse("{}"), context)
      assertTrue(FileUtils.upload(url, src))
      assertEquals("hello", new String(lake.asset(id).get.content, "UTF-8"))
      // a directory sends only its part files, in name order
      val parts = new File(dir, "parts"); parts.mkdir()
      // Only the three part files count, because _SUCCESS and the hidden .crc file are skipped.
      // part-00000 goes first although it is written second, which gives abc.
      Seq("part-00001" -> "b", "part-00000" -> "a", "part-r-00002.csv" -> "c", "_SUCCESS" -> "x", ".part-00000.crc" -> "y")
        .foreach { case (n, t) => write(parts, n, t) }
      assertTrue(FileUtils.upload(url, parts.getPath))
      assertEquals("abc", new String(lake.asset(id).get.content, "UTF-8"))
      // Appending a digit changes the asset URL, so the stub answers with a non-200 status and
      // upload returns false.
      assertFalse("a non-200 answer", FileUtils.upload(url + "0", src))

      assertTrue(FileUtils.delete(parts.getPath))
      // After the delete the directory is gone and a second delete returns false, so both sides of
      // the or are false.
      assertFalse(parts.exists() || FileUtils.delete(parts.getPath))
    } finally lake.stop()
  }

  @Test def canonicalPathNeedsServiceHome(): Unit = {
    val env = System.getenv()
    // System.getenv returns a read-only view whose field m holds the backing map. The test changes
    // that map so FileUtils sees SERVICE_HOME, and it restores the old value in finally.
    val field = env.getClass.getDeclaredField("m"); field.setAccessible(true)
    val vars = field.get(env).asInstanceOf[java.util.Map[String, String]]
    val home = Files.createTempDirectory("home").toFile.getCanonicalPath
    val old = vars.put(FileUtils.SERVICE_HOME, home)
    // The relative path is resolved under home/work and normalised, so a/../a/b.csv becomes
    // a/b.csv.
    try assertEquals(s"$home/work/a/b.csv", FileUtils.getCanonicalPath("a/../a/b.csv"))
    finally if (old == null) vars.remove(FileUtils.SERVICE_HOME) else vars.put(FileUtils.SERVICE_HOME, old)
    try {
      FileUtils.getCanonicalPath("b.csv")
      fail("SERVICE_HOME is unset")
    } catch {
      case e: RuntimeException => assertEquals("Cannot find SERVICE_HOME environment variable", e.getMessage)
    }
  }
}
