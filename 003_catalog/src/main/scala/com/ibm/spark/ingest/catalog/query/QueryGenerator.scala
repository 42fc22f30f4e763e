package com.ibm.spark.ingest.catalog.query

import com.ibm.spark.ingest.catalog.CatalogClient

/**
 * Builds a catalog query from search options: "type" names the Ingest type to search (DataFrame
 * when absent), "limit" bounds the result count and every other option is an attribute that must
 * equal its value, e.g. Map("name" -> "a", "limit" -> 10) gives
 * Ingest_DataFrame where name="a" limit 10.
 */
class QueryGenerator {

  import QueryGenerator._

  /**
   * None for no options, an unknown type or a limit that is not a positive integer.
   */
  def createQuery(options: Map[String, Any]): Option[String] = {
    if (options.isEmpty) {
      None
    } else {
      val typeName = options.getOrElse(TYPE, CatalogClient.MetaType.DataFrame).toString
      val metaType = CatalogClient.MetaType.values.find(_.toString == typeName)
      val limit = options.get(LIMIT).map(x => scala.util.Try(x.toString.trim.toInt).filter(_ > 0).toOption)
      (metaType, limit) match {
        case (None, _) | (_, Some(None)) => None
        case (Some(t), _) =>
          // Sorted by attribute name, so equal options give the same query.
          val clauses = (options - TYPE - LIMIT).toSeq.sortBy(_._1).map({ case (k, v) => k + "=" + quote(v) })
          val where = if (clauses.isEmpty) "" else " where " + clauses.mkString(" and ")
          Some(CatalogClient.omsPackage.getName + "_" + t + where + limit.flatten.map(" limit " + _).getOrElse(""))
      }
    }
  }

  private def quote(value: Any): String =
    "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

object QueryGenerator {
  val TYPE = "type"
  val LIMIT = "limit"

  def apply(): QueryGenerator = new QueryGenerator
}
