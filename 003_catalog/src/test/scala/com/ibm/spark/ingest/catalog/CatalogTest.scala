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

  private def csv(rows: String*): String = {
    val f = Files.createTempFile("people", ".csv")
    Files.write(f, ("name,age" +: rows).mkString("\n").getBytes)
    f.toString
  }

  private def out(): String = Files.createTempDirectory("catalog").resolve("out.csv").toString

  private def load(path: String, opts: (String, String)*): DataFrame =
    sqlc.read.format(DISCOVER).option("header", "true").options(opts.toMap).load(path)

  private def find(opts: (String, Any)*): Array[MetaInstance] =
    opts.foldLeft(Catalog(sqlc))((c, o) => c.option(o._1, o._2)).search()

  private def uuid(df: DataFrame): String = CatalogUtils.dataFrame2uuid(df)._1.head

  private def source(path: String): MetaInstance = find("type" -> "DataSource", "description" -> ("Datasource " + path)).head

  private def linked(op: String, ids: String*): Boolean =
    find("type" -> "Operation", "name" -> (op + ids.sorted.mkString("(", ",", ")"))).length == 1

  @Test def loadRecordsSourceAndFrame(): Unit = {
    val path = csv("ann,31", "bob,42")
    val df = load(path, "tags" -> "people, test")
    assertEquals(Seq("name", "age"), df.columns.toSeq)
    assertEquals(Consistency.All, CatalogUtils.dataFrame2uuid(df)._2)
    val ds = source(path)
    val frame = find("description" -> ("Dataframe for " + ds.attributes("name")))
    assertEquals(Seq(uuid(df)), frame.map(_.guid).toSeq)
    assertEquals("load", frame.head.attributes(CatalogClient.INGEST_OPERATION))
    assertEquals(Set("people", "test"), frame.head.tags.toSet)
    assertTrue(linked("load", ds.guid, uuid(df)))
  }

  @Test def saveRecordsSourceLinkedToFrame(): Unit = {
    val df = load(csv("ann,31"))
    val path = out()
    df.write.format(DISCOVER).option("header", "true").save(path)
    val ds = source(path)
    assertEquals("save", ds.attributes(CatalogClient.INGEST_OPERATION))
    assertTrue(linked("save", ds.guid, uuid(df)))
  }

  @Test def inferTypesAndProfileRegisterDerivedFrames(): Unit = {
    val df = load(csv("ann,31", "bob,42"), "tags" -> "t1")
    val typed = df.inferTypes
    val profiled = typed.profile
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
    val ds = source(path)
    assertEquals(0, Catalog(sqlc).search().length)
    val loads = find("description" -> ("Dataframe for " + ds.attributes("name")))
    assertEquals(2, loads.length)
    assertEquals(1, find("description" -> ("Dataframe for " + ds.attributes("name")), QueryGenerator.LIMIT -> 1).length)
    assertEquals(0, find("name" -> "none").length)
  }

  @Test def retrieveReloadsWithStoredSchema(): Unit = {
    import sqlc.implicits._
    val path = out()
    Seq(("ann", 31), ("bob", 42)).toDF("name", "age").write.format(DISCOVER).option("header", "true").save(path)
    val df = Catalog(sqlc).option("type", "DataSource").option("description", "Datasource " + path).retrieve().get
    assertEquals(IntegerType, df.schema("age").dataType)
    assertEquals(Set(("ann", 31), ("bob", 42)), df.as[(String, Int)].collect().toSet)
    assertEquals(None, Catalog(sqlc).retrieve())
    assertEquals(None, Catalog(sqlc).option("name", "none").retrieve())
  }

  @Test def disabledCatalogDoesNothing(): Unit = {
    val key = "com.ibm.analytics.metadata.enabled"
    val conf = classOf[SparkContext].getMethod("conf").invoke(TestSpark.sc).asInstanceOf[SparkConf]
    val path = csv("ann,31")
    conf.set(key, "false")
    try {
      assertEquals(Consistency.None, CatalogUtils.dataFrame2uuid(load(path))._2)
      assertEquals(0, Catalog(sqlc).option("type", "DataSource").search().length)
    } finally conf.remove(key)
    assertEquals(0, find("type" -> "DataSource", "description" -> ("Datasource " + path)).length)
    assertEquals(None, CatalogClient(NullCatalogContext()).create(DataFrameEntity("n", "d", Map(), Array(), Array())))
  }

  @Test def rules(): Unit = {
    import sqlc.implicits._
    val df = Seq((1, 2, 3)).toDF("a", "b", "c")
    val (a, b) = (df.select("a").associateUuid("u1"), df.select("b").associateUuid("u2"))
    assertEquals((Set("u1", "u2"), Consistency.Mix), CatalogUtils.dataFrame2uuid(a.crossJoin(b)))
    assertEquals((Set("u1"), Consistency.Some), CatalogUtils.dataFrame2uuid(a.crossJoin(df.select("c"))))
    assertEquals(Consistency.None, CatalogUtils.dataFrame2uuid(df)._2)

    val name = CatalogUtils.createEntityName(Map("name" -> "n", "x" -> "1"))
    assertEquals(name, CatalogUtils.createEntityName(Map("x" -> "1", "name" -> "n")))
    assertTrue(name.matches("n__\\([0-9a-f]{40}\\)"))

    assertEquals(Seq("a", "b"), CatalogUtil.getEntityTags(Map("tags" -> "a, b")).toSeq)
    assertEquals(0, CatalogUtil.getEntityTags(Map()).length)

    assertEquals(None, QueryGenerator().createQuery(Map()))
    assertEquals(None, QueryGenerator().createQuery(Map("type" -> "Unknown")))
    assertEquals(Some("Ingest_DataSource where b=\"x\\\"y\" and name=\"n\" limit 5"),
      QueryGenerator().createQuery(Map("type" -> "DataSource", "name" -> "n", "limit" -> 5, "b" -> "x\"y")))
  }
}
