package com.ibm.spark.ingest

import java.io.{ ByteArrayOutputStream, File, FileInputStream, InputStream, SequenceInputStream }
import java.net.HttpURLConnection

import scala.reflect.io.Path.string2path
import scala.sys.process._

object FileUtils {

  val logger = org.apache.log4j.Logger.getLogger(FileUtils.getClass)

  val SERVICE_HOME = "SERVICE_HOME"
  val WORK = "work"

  def getCanonicalPath(file: String): String = {
    val serviceHome = System.getenv(SERVICE_HOME)
    if (serviceHome == null) throw new RuntimeException(s"Cannot find $SERVICE_HOME environment variable")
    val parent = new File(serviceHome, WORK)
    // Resolves "..", so the result may lie outside the work directory.
    new File(parent, file).getCanonicalPath
  }

  /*
   * Store from a URL to a file
   * @param url Source to be read, the body of the url http get
   * @param path file to write to
   */
  def store(url: String, path: String): Boolean = {
    try {
      // The !! operator throws when the transfer fails, and the catch then returns false.
      val output = new java.net.URL(url) #> new java.io.File(path) !!

      logger.info(s"Stored $url to $path $output")
      true
    } catch {
      case t: Throwable =>
        logger.fatal(s"Cannot store $url to $path", t)
        false
    }
  }

  def delete(path: String): Boolean = {
    val deleted = org.apache.commons.io.FileUtils.deleteQuietly(new java.io.File(path))
    logger.info(s"Delete for $path${if (deleted) " succeeded " else " failed"}")
    deleted
  }

  case class AssetInputStream(length: Long, inputStream: InputStream)

  /*
   * Upload from a file to a URL
   * @param url Target to write, for example an http put url
   * @param path file to read from
   */
  def upload(url: String, path: String): Boolean = {
    try {
      val connection = (new java.net.URL(url)).openConnection.asInstanceOf[HttpURLConnection]
      val assetStream = getAssetInputStream(path)
      val length = assetStream.length
      connection.setDoOutput(true)
      connection.setRequestMethod("PUT")
      connection.setRequestProperty("Content-Type", "application/octet-stream")
      connection.setRequestProperty("Content-Length", s"$length")

      using(assetStream.inputStream) {
        fileInputStream =>
          using(connection.getOutputStream) {
            connectionOutputStream =>
              org.apache.commons.io.IOUtils.copy(fileInputStream, connectionOutputStream)
              val output = new ByteArrayOutputStream()
              using(connection.getInputStream) { connectionInputStream =>
                org.apache.commons.io.IOUtils.copy(connectionInputStream, output)
                logger.info(s"Uploaded file $path to $url ${new String(output.toByteArray, "UTF-8")}")
                // Only a 200 response counts as success; an error status makes getInputStream
                // throw, which returns false.
                connection.getResponseCode == 200
              }
          }
      }
    } catch {
      case t: Throwable =>
        logger.fatal(s"Failed to upload file $path to $url", t)
        false
    }
  }

  /**
   * return the total length and a single stream over all the files that are part of the asset
   * @param path directory or file path to be read
   * @return length and input stream that contains all the bytes of the asset
   */
  private def getAssetInputStream(path: String): AssetInputStream = {
    val file = new File(path)
    println(file)
    if (file.isDirectory) {
      // Matches names such as part-00000, part-r-00000 or part-m-00000, with exactly five digits
      // and any suffix; other files in the directory are skipped.
      val r = """part-r?m?-?\d{5,5}.*""".r
      // Sorted by name so parts are joined in order; zero-padded five-digit numbers make name
      // order equal numeric order.
      val parts: List[String] = path.toDirectory.files.map(_.name).flatMap {
        case s @ r() => Some(s)
        case _ => None
      }.toList.sortWith(_ < _)

      // Content-Length is this sum taken now, so it must match the bytes the parts still hold when
      // they are streamed.
      val length = parts.map(part => new File(file, part).length).sum
      val iterator = parts.iterator

      AssetInputStream(length, new SequenceInputStream(new java.util.Enumeration[org.apache.commons.io.input.CountingInputStream] {
        override def hasMoreElements: Boolean = iterator.hasNext
        override def nextElement(): org.apache.commons.io.input.CountingInputStream =
          // Each part is opened only when the sequence reaches it, so one file handle is open at a
          // time.
          new org.apache.commons.io.input.CountingInputStream(new FileInputStream(new File(file, iterator.next)))
      }))

    } else {
      AssetInputStream(file.length, new FileInputStream(file))
    }
  }

}
