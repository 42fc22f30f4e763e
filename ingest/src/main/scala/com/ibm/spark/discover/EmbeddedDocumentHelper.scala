package com.ibm.spark.discover

import java.io.BufferedInputStream

import org.apache.hadoop.fs.Path
import org.apache.tika.config.TikaConfig
import org.apache.tika.extractor.EmbeddedDocumentExtractor
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.{AutoDetectParser, ParseContext, Parser}
import org.xml.sax.helpers.DefaultHandler

import com.ibm.spark.ingest.util.ConfigUtils

import scala.collection.JavaConverters._

/**
 * Lists the entries of an archive (zip, jar, tar...) without reading their content.
 */
class EmbeddedDocumentHelper {

  /**
   * Names of the first level entries of the archive at location, in archive order; directories are
   * not listed.
   */
  def getEntryList(location: String): Seq[String] = {
    val entryList = new java.util.ArrayList[String]()
    val parser = new AutoDetectParser(TikaConfig.getDefaultConfig)
    val context = new ParseContext
    context.set(classOf[Parser], parser)
    context.set(classOf[EmbeddedDocumentExtractor], new CompressedEmbeddedDocumentExtractor(context, entryList))

    val fs = ConfigUtils.getFileSystem(Some(location))
    val in = new BufferedInputStream(fs.open(new Path(location)))
    try {
      parser.parse(in, new DefaultHandler, new Metadata, context)
    } finally {
      in.close()
    }
    entryList.asScala.toList
  }
}
