/*
 * Checks that reading and writing through the discover format records catalog entries, and that
 * the Catalog search and retrieve calls find them. Helpers write a temporary CSV with a name,age
 * header, load it with header on, and query the client by entity type and one attribute. A data
 * source is found by its description, and the frame loaded from it by a description built from the
 * source's name. Their link is found as an Operation entity named after the operation and the
 * sorted ids. The tests cover load, save, frames derived by inferTypes and profile, search limits,
 * retrieval with a stored schema, the metadata switch, and small rules for uuid consistency,
 * entity names, tags and query text.
 */
package com.ibm.spark.ingest.catalog

import java.nio.file.Files

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.TestSpark
import com.ibm.spark.ingest.catalog.CatalogImplicits._
import com.ibm.spark.ingest.catalog.query.QueryGenerator
import com.ibm.spark.ingest.util.CatalogUtil
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class CatalogTest {
  private val sqlc = TestSpark.sqlContext
  private val DISCOVER = "com.ibm.spark.discover"

  /**
   * Each call makes a new temp file, so tests never share a path; rows follow the header, one per
   * line.
   */
  private def csv(rows: String*): String = {
    val f = Files.createTempFile("people", ".csv")
    Files.write(f, ("name,age" +: rows).mkString("\n").getBytes)
    f.toString
  }

  private def load(path: String, opts: (String, String)*): DataFrame =
    sqlc.read.format(DISCOVER).option("header", "true").options(opts.toMap).load(path)

  /**
   * Folds each key and value into the Catalog builder in order. With no options it is a bare
   * Catalog, which searchFindsEntries shows matches nothing.
   */
  private def catalog(opts: (String, Any)*) = opts.foldLeft(Catalog(sqlc))((c, o) => c.option(o._1, o._2))

  private def find(opts: (String, Any)*) = catalog(opts: _*).search()

  /**
   * dataFrame2uuid returns the uuid set and its consistency; head picks one uuid from that set.
   */
  private def uuid(df: DataFrame): String = CatalogUtils.dataFrame2uuid(df)._1.head

  private def client = CatalogClient(sqlc.sqlContext2catalogContext())

  private def meta(t: String, key: String, value: String) =
    // Query text is the package name, an underscore and the entity type, then a where clause on
    // one key with a double-quoted value, e.g. _DataSource where description="Datasource
    // /tmp/x.csv" after the package name.
    client.search(s"""${CatalogClient.omsPackage.getName}_$t where $key="$value"""")

  private def sources(path: String) = meta("DataSource", "description", "Datasource " + path)

  private def loadedFrom(path: String) = "description" -> ("Dataframe for " + sources(path).head.attributes("name"))

  /**
   * True only when exactly one Operation entity is named op followed by the sorted ids in
   * parentheses, e.g. load(a1,b2). Sorting makes the check independent of argument order.
   */
  private def linked(op: String, ids: String*) =
    meta("Operation", "name", op + ids.sorted.mkString("(", ",", ")")).length == 1

  @Test def loadRecordsSourceAndFrame(): Unit = {
    val path = csv("ann,31", "bob,42")
    val df = load(path, "tags" -> "people, test")
    assertEquals(Seq("name", "age"), df.columns.toSeq)
    // A freshly loaded frame reports Consistency.All, unlike the None of the untracked frame in
    // rules.
    assertEquals(Consistency.All, CatalogUtils.dataFrame2uuid(df)._2)
    val ds = sources(path).head
    val frame = find(loadedFrom(path))
    assertEquals(Seq(uuid(df)), frame.map(_.guid).toSeq)
    assertEquals("load", frame.head.attributes(CatalogClient.INGEST_OPERATION))
    assertEquals(Set("people", "test"), frame.head.tags.toSet)
    assertTrue(linked("load", ds.guid, uuid(df)))
  }

  @Test def saveRecordsSourceLinkedToFrame(): Unit = {
    val df = load(csv("ann,31"))
    val path = Files.createTempDirectory("catalog").resolve("out.csv").toString
    df.write.format(DISCOVER).option("header", "true").save(path)
    val ds = sources(path).head
    assertEquals("save", ds.attributes(CatalogClient.INGEST_OPERATION))
    assertTrue(linked("save", ds.guid, uuid(df)))
  }

  @Test def inferTypesAndProfileRegisterDerivedFrames(): Unit = {
    // long values make the schema searched for below, a quoted value, thousands of characters long
    val df = load(csv(Seq.tabulate(40)(i => s"person_${"x" * 100}_$i,$i"): _*), "tags" -> "t1")
    val typed = df.inferTypes
    val profiled = typed.profile
    // Each derived frame must get its own uuid and be findable by its schema JSON. It must also
    // keep the parent's tag t1 and be linked to its parent by an operation named after the
    // transform.
    for ((op, parent, child) <- Seq(("inferTypes", df, typed), ("profile", typed, profiled))) {
      assertNotEquals(uuid(parent), uuid(child))
      val e = find(CatalogClient.DATA_FRAME_SCHEMA -> child.schema2json())
      assertEquals(Seq(uuid(child)), e.map(_.guid).toSeq)
      assertEquals(op, e.head.attributes(CatalogClient.INGEST_OPERATION))
      assertEquals(Seq("t1"), e.head.tags)
      assertTrue(linked(op, uuid(parent), uuid(child)))
    }
  }

  @Test def searchFindsEntries(): Unit = {
    val path = csv("ann,31")
    load(path)
    load(path)
    // A search with no options returns nothing, even though matching entries exist.
    assertEquals(0, Catalog(sqlc).search().length)
    assertEquals(2, find(loadedFrom(path)).length)
    // LIMIT caps the result: two entries match, one is returned.
    assertEquals(1, find(loadedFrom(path), QueryGenerator.LIMIT -> 1).length)
    assertEquals(0, find("name" -> "none").length)
  }

  @Test def retrieveReloadsWithStoredSchema(): Unit = {
    import sqlc.implicits._
    val path = csv("ann,31", "bob,42")
    // string data, typed stored schema
    client.update(uuid(load(path)), CatalogClient.DATA_FRAME_SCHEMA, Seq(("", 0)).toDF("name", "age").schema2json())
    // The only frame loaded from this path now holds the typed schema, so retrieve reloads it with
    // age as an integer.
    val df = catalog(loadedFrom(path)).retrieve().get
    assertEquals(IntegerType, df.schema("age").dataType)
    assertEquals(Set(("ann", 31), ("bob", 42)), df.as[(String, Int)].collect().toSet)
    // retrieve gives None both without options and when nothing matches.
    assertEquals(None, Catalog(sqlc).retrieve())
    assertEquals(None, catalog("name" -> "none").retrieve())
  }

  @Test def disabledCatalogDoesNothing(): Unit = {
    val key = "com.ibm.analytics.metadata.enabled"
    // Reached through reflection rather than a direct call. The test relies on setting the key on
    // this SparkConf to switch metadata off for the running context; the finally block removes the
    // key again.
    val conf = classOf[SparkContext].getMethod("conf").invoke(TestSpark.sc).asInstanceOf[SparkConf]
    val path = csv("ann,31")
    conf.set(key, "false")
    try {
      assertEquals(Consistency.None, CatalogUtils.dataFrame2uuid(load(path))._2)
      assertEquals(0, find(CatalogClient.INGEST_OPERATION -> "load").length)
    } finally conf.remove(key)
    // Checked after the switch is restored: the load made while it was off left no source entry.
    assertEquals(0, sources(path).length)
    // A client over NullCatalogContext creates nothing and answers None.
    assertEquals(None, CatalogClient(NullCatalogContext()).create(DataFrameEntity("n", "d", Map(), Array(), Array())))
  }

  @Test def rules(): Unit = {
    import sqlc.implicits._
    val df = Seq((1, 2, 3)).toDF("a", "b", "c")
    val (a, b) = (df.select("a").associateUuid("u1"), df.select("b").associateUuid("u2"))
    // Joining frames tagged u1 and u2 gives both uuids with Mix. Joining u1 with an untracked
    // column gives Some, and a frame with no uuid reports None.
    assertEquals((Set("u1", "u2"), Consistency.Mix), CatalogUtils.dataFrame2uuid(a.crossJoin(b)))
    assertEquals((Set("u1"), Consistency.Some), CatalogUtils.dataFrame2uuid(a.crossJoin(df.select("c"))))
    assertEquals(Consistency.None, CatalogUtils.dataFrame2uuid(df)._2)

    // The name is n, two underscores, and 40 hex digits in parentheses; swapping the map's key
    // order gives the same name.
    val name = CatalogUtils.createEntityName(Map("name" -> "n", "x" -> "1"))
    assertEquals(name, CatalogUtils.createEntityName(Map("x" -> "1", "name" -> "n")))
    assertTrue(name.matches("n__\\([0-9a-f]{40}\\)"))

    // Tags are split on commas with the surrounding spaces trimmed; a map without tags gives an
    // empty array.
    assertEquals(Seq("a", "b"), CatalogUtil.getEntityTags(Map("tags" -> "a, b")).toSeq)
    assertEquals(0, CatalogUtil.getEntityTags(Map()).length)
    // an attribute without a value is left out of the entry
    val id = client.create(DataFrameEntity("noValue", "d", Map("note" -> null), Array(), Array()))
    assertEquals(id.toSeq, meta("DataFrame", "name", "noValue").map(_.guid).toSeq)

    val q = QueryGenerator()
    // createQuery gives None for an empty map and for a limit of 0. Otherwise the keys come out
    // sorted (b before name), quotes in values are escaped with a backslash, and limit comes last.
    assertEquals(None, q.createQuery(Map()))
    assertEquals(None, q.createQuery(Map("limit" -> 0)))
    assertEquals(Some("Ingest_DataFrame where b=\"x\\\"y\" and name=\"n\" limit 5"),
      q.createQuery(Map("name" -> "n", "limit" -> 5, "b" -> "x\"y")))
  }
}
