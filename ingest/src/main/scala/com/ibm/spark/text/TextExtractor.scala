package com.ibm.spark.text

import org.apache.hadoop.fs.Path
import org.apache.tika.config.TikaConfig
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser._
import org.apache.tika.extractor.{EmbeddedDocumentExtractor, ParsingEmbeddedDocumentExtractor}
import java.io._
import scala.collection.mutable.ArrayBuffer

class TextExtractor {

  /**
   * Resolved once when the extractor is constructed; every listed and opened path goes through
   * this file system.
   */
  val fs = ConfigUtils.getFileSystem                       //TODO configure

  /**
   * A plain file yields a one-element array holding the path as given. A directory is walked
   * recursively and yields only its files, as full path strings. An empty directory yields an
   * empty array.
   */
  def getFileList(path: String): Array[String] = {
    val fileList = ArrayBuffer[String]() += path
    val inputFile = new Path(path)
    if (fs.isDirectory(inputFile)) {
      fileList.clear
      val files = fs.listFiles(inputFile, true)
      while (files.hasNext) {
        val entry = files.next
        fileList += entry.getPath.toString
      }
    }
    fileList.toArray
  }

  /**
    * Create RDD from documents (text (e.g., PDF) documents, etc.) to be used in SQLContext to create DataFrame that has schema
    * of path, and content of each document.
    * @param path - path of file or directory to be processed.
    * @return Sequence of Tuples containing enough information to create table schema of path and content.
    */
  def createTextRDD(path: String): Seq[Tuple2[String, String]] = {

    // One builder is shared by all files; it must be cleared after each row or earlier documents'
    // text leaks into later rows.
    val contentBuilder = StringBuilder.newBuilder
    val fileList = getFileList(path)

    // for each document path, extract text content and build RDD of path and content
    var rddSeq: Seq[Tuple2[String, String]] = Seq[Tuple2[String, String]]()
    for (path <- fileList) {
      val tikaParser = getTikaParser(path)
      val parseContext = new ParseContext()
      // The parser and the embedded-document extractor are registered in the context so both can
      // be looked up while this file is parsed.
      parseContext.set(classOf[Parser], tikaParser)
      val embeddedDocExtractor = new ParsingEmbeddedDocumentExtractor(parseContext)
      parseContext.set(classOf[EmbeddedDocumentExtractor], embeddedDocExtractor)

      val metadata = new Metadata()
      val inFile = new Path(path)
      val in = fs.open(inFile)

      val inputStream = new BufferedInputStream(in)
      // readLine strips line terminators, so each kept line gets one "\n" back; empty lines are
      // dropped, but whitespace-only lines are kept.
      val reader = new LineNumberReader(new ParsingReader(tikaParser, inputStream, metadata, parseContext))
      var line = reader.readLine()
      while (line != null) {
        if (line.nonEmpty) {            //only include non-empty lines
          contentBuilder ++= line + "\n"
        }
        line = reader.readLine()
      }
      // Tuple representing one "row" RDD containing path and content of doc
      rddSeq ++= Seq((path, contentBuilder.toString()))
      contentBuilder.clear()
    }

    //Return the RDD as Tuple2 containing path and content.
    rddSeq
  }

  /**
    * Create RDD from documents (text (e.g., PDF) documents, etc.) to be used in SQLContext to create DataFrame that has schema
    * of path, content and metadata of each document.
    * @param path - path of file or directory to be processed.
    * @return Sequence of Tuples containing enough information to create table schema of path, content and metadata.
    */
  def createTextRDDIncludeMeta(path: String): Seq[Tuple3[String, String, String]] = {

    val contentBuilder = StringBuilder.newBuilder
    val fileList = getFileList(path)

    // for each document path, extract text content and build RDD of path, content and metadata
    var rddSeq: Seq[Tuple3[String, String, String]] = Seq[Tuple3[String, String, String]]()
    for (path <- fileList) {
      val tikaParser = getTikaParser(path)
      val parseContext = new ParseContext()
      parseContext.set(classOf[Parser], tikaParser)
      val embeddedDocExtractor = new ParsingEmbeddedDocumentExtractor(parseContext)
      parseContext.set(classOf[EmbeddedDocumentExtractor], embeddedDocExtractor)

      val metadata = new Metadata()
      val inFile = new Path(path)
      val in = fs.open(inFile)

      val inputStream = new BufferedInputStream(in)
      val reader = new LineNumberReader(new ParsingReader(tikaParser, inputStream, metadata, parseContext))

      var line = reader.readLine()

      while (line != null) {
        if (line.nonEmpty) {              //only include non-empty lines
          contentBuilder ++= line + "\n"
        }
        line = reader.readLine()
      }
      // Tuple representing one "row" RDD containing path, content and metadata of doc
      rddSeq ++= Seq((path, contentBuilder.toString(), getMetadata(metadata)))
      contentBuilder.clear()
    }

    //Return the RDD as Tuple3 containing path, content and metadata.
    rddSeq
  }

  def getTikaParser(path: String):Parser = {
    new AutoDetectParser(TikaConfig.getDefaultConfig)
  }

  /**
   * Each name keeps only the first value returned by Metadata.get. The result is the JSON object
   * text of the name/value pairs.
   */
  def getMetadata(metadata: Metadata): String = {
    val stringWriter = new StringWriter
    var map = Map[String, String]()
    for (name <- metadata.names()) {
      val value = metadata.get(name)
      map += name -> value
    }
    val json = new scala.util.parsing.json.JSONObject(map).toString()
    stringWriter.append("{")
    stringWriter.append(json)
    stringWriter.append("}")
    json
  }
}
