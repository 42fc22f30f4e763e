package com.ibm.spark.ingest.catalog.query

import com.ibm.spark.ingest.catalog.CatalogClient

/**
 * Builds a catalog query over the Ingest DataFrame type from search options: "limit" bounds the
 * result count and every other option is an attribute that must equal its value, e.g.
 * Map("name" -> "a", "limit" -> 10) gives Ingest_DataFrame where name="a" limit 10.
 */
class QueryGenerator {

  import QueryGenerator._

  /**
   * None for no options or a limit that is not a positive integer.
   */
  def createQuery(options: Map[String, Any]): Option[String] = {
    if (options.isEmpty) {
      None
    } else {
      val limit = options.get(LIMIT).map(x => scala.util.Try(x.toString.trim.toInt).filter(_ > 0).toOption)
      limit match {
        case Some(None) => None
        case _ =>
          // Sorted by attribute name, so equal options give the same query.
          val clauses = (options - LIMIT).toSeq.sortBy(_._1).map({ case (k, v) => k + "=" + quote(v) })
          val where = if (clauses.isEmpty) "" else " where " + clauses.mkString(" and ")
          Some(CatalogClient.omsPackage.getName + "_" + CatalogClient.MetaType.DataFrame + where +
            limit.flatten.map(" limit " + _).getOrElse(""))
      }
    }
  }

  private def quote(value: Any): String =
    "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

object QueryGenerator {
  val LIMIT = "limit"

  def apply(): QueryGenerator = new QueryGenerator
}
