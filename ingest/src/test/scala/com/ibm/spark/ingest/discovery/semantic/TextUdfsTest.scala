/*
 * Checks that the text extraction helpers return the matched spans as sequences. It covers phone
 * numbers, date-times, an address, people, organizations and the first match of a named view.
 * Input without a match gives an empty sequence, and the phone extractor also works when wrapped
 * in a Spark UDF over a string column.
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.TestSpark
import org.apache.spark.sql.functions.udf
import org.junit.Assert._
import org.junit.Test

class TextUdfsTest {

  @Test def extractsFromText(): Unit = {
    assertEquals(Seq("555-123-4567"), TextUdfs.extractPhoneNumber("call 555-123-4567 today").toSeq)
    assertEquals(Seq("2021-04-01 10:30"), TextUdfs.extractDateTime("due on 2021-04-01 10:30, or later").toSeq)
    assertEquals(Seq("March 3, 2021"), TextUdfs.extractDateTime("Meet me on March 3, 2021.").toSeq)
    // The full address comes first, followed by its city, state and ZIP as separate elements.
    assertEquals(Seq("12 Oak Ave, Austin, TX 73301", "Austin", "TX", "73301"),
      TextUdfs.extractAddress("Ship to 12 Oak Ave, Austin, TX 73301 by Friday").toSeq)
    assertEquals(Seq("Dr. Jane Smith"), TextUdfs.extractPerson("Today Dr. Jane Smith met the team").toSeq)
    assertEquals(Seq("Acme Widgets Inc."), TextUdfs.extractOrganization("She works for Acme Widgets Inc. now").toSeq)
    // the first match of the view
    assertEquals(Seq("John Doe"), TextUdfs.extractView("Person", "John Doe and Mary Major").toSeq)
    // nothing to find
    assertEquals(0, TextUdfs.extractPhoneNumber("no number here").length)
    assertEquals(0, TextUdfs.extractView("Organization", "").length)
    // as a UDF over a column
    val sqlContext = TestSpark.sqlContext
    import sqlContext.implicits._
    // A row without a number yields an empty sequence, not null.
    val phones = Seq("call 555-123-4567", "write").toDF("text")
      .select(udf(TextUdfs.extractPhoneNumber _).apply($"text")).collect().map(_.getSeq[String](0))
    assertEquals(Seq(Seq("555-123-4567"), Seq()), phones.toSeq)
  }
}
