/*
 * Checks the semanticTypes option across three steps. inferTypes labels columns as Email,
 * PhoneNumber or Address when enough of their values match. convert with extractFields splits
 * matching values into structs of parts, and revealNA marks values that do not match the inferred
 * semantic type. All tests use one four-row frame in which three values of each semantic column
 * match and the last column is plain text.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

object SemanticTypesTest {
  /** Three of four values of email, phone and addr are of their semantic type. */
  val df: DataFrame = TestSpark.sqlContext.createDataFrame(TestSpark.sc.parallelize(Seq(
    Row("ann@example.com", "555-123-4567", "123 Main Street, Springfield, IL 62701", "x"),
    Row("bob@test.org", "(555) 987-6543", "42 Elm St, Boston, MA 02108", "y"),
    Row("not an email", "555.222.3333", "7 Oak Ave, Austin, TX 73301", "z"),
    Row("cara@mail.net", "12", "nowhere", "w")), 2),
    StructType(Seq("email", "phone", "addr", "other").map(StructField(_, StringType, nullable = true))))

  /**
   * Reads the inferred type and its occurrence percentage from the column metadata.
   */
  def typeOf(d: DataFrame, col: String): (String, Long) =
    (d.schema(col).metadata.getString(InferTypes.TYPE), d.schema(col).metadata.getLong(InferTypes.OCCURRENCE))
}

class SemanticTypesTest {
  import SemanticTypesTest._

  @Test def infersSemanticTypes(): Unit = {
    val typed = df.enrich.option("semanticTypes", true).inferTypes
    // Three of the four emails match, hence 75.
    assertEquals(("Email", 75L), typeOf(typed, "email"))
    assertEquals(("PhoneNumber", 75L), typeOf(typed, "phone"))
    assertEquals(("Address", 75L), typeOf(typed, "addr"))
    assertEquals("String", typeOf(typed, "other")._1)
    // The one non-matching email is counted as String next to Email.
    assertEquals(Seq("Email", "String"), typed.schema("email").metadata.getStringArray(DISCOVERED_DATA_TYPES).toSeq)
    // a type below the threshold is not taken; a column spec's type is taken as given
    val strict = df.enrich.option("semanticTypes", true).option(THRESHOLD, 80)
      .option("columnSpec", Map("phone" -> Map("type" -> "phonenumber"))).inferTypes
    // 75 is below the threshold of 80, so email falls back to String.
    assertEquals("String", typeOf(strict, "email")._1)
    // The type named in the column spec, written in lower case, is taken whole, with occurrence
    // 100.
    assertEquals(("PhoneNumber", 100L), typeOf(strict, "phone"))
  }

  @Test def convertExtractsFields(): Unit = {
    val converted = df.enrich.option("semanticTypes", true).option("extractFields", true).convert
    assertEquals(Seq("HouseNumber", "StreetName", "StreetType", "City", "State", "ZipCode"),
      converted.schema("addr").dataType.asInstanceOf[StructType].fieldNames.toSeq)
    val rows = converted.collect()
    // The zip code stays the string 02108, leading zero included.
    assertEquals("[123,Main,Street,Springfield,IL,62701]", rows(0).getAs[Row]("addr").toString)
    assertEquals("[42,Elm,St,Boston,MA,02108]", rows(1).getAs[Row]("addr").toString)
    // An email becomes a one-field struct holding the whole address.
    assertEquals("[ann@example.com]", rows(0).getAs[Row]("email").toString)
    // values not of the type become null
    assertNull(rows(2).getAs[Row]("email"))
    assertNull(rows(3).getAs[Row]("addr"))
    // with a reveal spec the columns keep their type for the reveal step
    val revealed = df.enrich.option("semanticTypes", true).option("revealNA", Map[String, Any]("mode" -> "any")).convert
    // With a revealNA spec, addr stays a string, and the non-matching email keeps its text instead
    // of becoming null.
    assertEquals(StringType, revealed.schema("addr").dataType)
    assertTrue(revealed.collect().map(_.getString(0)).contains("not an email"))
  }

  @Test def revealsValuesNotOfTheType(): Unit = {
    val revealed = df.enrich.option("semanticTypes", true).option("mode", "any").option("brackets", ("[", "]")).revealNA
    // Row 3 fails on email, and row 4 fails on phone and addr. The dotted phone number and the
    // address with Ave count as matches, so rows 1 and 2 are dropped.
    assertEquals("[[not an email],555.222.3333,7 Oak Ave, Austin, TX 73301,z] [cara@mail.net,[12],[nowhere],w]",
      revealed.collect().mkString(" "))
    assertEquals("Email", revealed.schema("email").metadata.getString(REVEALED_TYPE))
    // email has three matches, one mismatch and no nulls.
    assertEquals(Seq(0.75, 0.25, 0.0), revealed.schema("email").metadata.getDoubleArray(DISCOVERED_DATA_QUALITY).toSeq)
  }
}
