package com.ibm.spark.ingest.log4j

import java.io.File
import java.util.Properties

import scala.io.Source

import org.apache.log4j.{Logger, PropertyConfigurator}
import org.junit.Assert._
import org.junit.Test

class SimpleJSONLayoutTest {

  @Test def jsonPerEvent(): Unit = {
    val file = File.createTempFile("layout", ".log")
    file.deleteOnExit()
    val props = new Properties()
    props.put("log4j.logger.layout.test", "INFO, J")
    props.put("log4j.additivity.layout.test", "false")
    props.put("log4j.appender.J", "org.apache.log4j.FileAppender")
    props.put("log4j.appender.J.File", file.getPath)
    props.put("log4j.appender.J.layout", classOf[SimpleJSONLayout].getName)
    props.put("log4j.appender.J.layout.ConversionPattern", "%p [%c] %m")
    PropertyConfigurator.configure(props)
    val log = Logger.getLogger("layout.test")
    try {
      log.info("say \"hi\"\tto a/b\u0001")
      log.debug("below the level")
      log.warn("done")
    } finally log.removeAllAppenders()
    val lines = Source.fromFile(file, "UTF-8").getLines.toList
    val ts = "\\{\"Timestamp\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+\","
    assertEquals(2, lines.size)
    assertTrue(lines(0), lines(0).matches(ts +
      """"Level":"INFO","Logger":"layout.test","Message":"say \\"hi\\"\\tto a\\/b\\u0001"}"""))
    assertTrue(lines(1), lines(1).matches(ts + """"Level":"WARN","Logger":"layout.test","Message":"done"}"""))
  }
}
