/*
 * Builds catalog queries from key/value options and runs them through a CatalogClient picked from
 * the SQLContext's catalog context. Options pile up through option(), then search() or retrieve()
 * turns them into a query with QueryGenerator. With no options, or when no query is produced, both
 * return an empty result. search returns the matching metadata, while retrieve loads the first
 * match as a DataFrame.
 */
package com.ibm.spark.ingest.catalog

import com.ibm.spark.ingest.catalog.CatalogClient.CatalogClient
import com.ibm.spark.ingest.catalog.query.QueryGenerator
import org.apache.spark.sql.{DataFrame, SQLContext}

class Catalog(sqlContext: SQLContext) {

  import CatalogImplicits._

  /**
   * A repeated key overwrites its earlier value. The map is shared by search and retrieve and
   * never cleared, so one instance keeps every option set on it.
   */
  private var options: Map[String, Any] = Map.empty

  /**
   * Comes from the CatalogImplicits conversion, and this context decides whether the client is a
   * null client.
   */
  private val catalogContext: CatalogContext = sqlContext.sqlContext2catalogContext()

  private val client: CatalogClient = CatalogClient(catalogContext)

  def option(key: String, value: Any): Catalog = {
    options = options + (key -> value)
    this
  }

  def search(): Array[MetaInstance] = {
    if (options.isEmpty) {
      Array.empty[MetaInstance]
    } else {
      // If the user did not specify a query limit then limit the result count
      val _options = if (!options.contains(QueryGenerator.LIMIT)) {
        // For example, Map("name" -> "x") is searched as Map("name" -> "x", LIMIT -> 1000), while
        // a caller-given limit is left unchanged.
        options + (QueryGenerator.LIMIT -> 1000)
      } else {
        options
      }
      val query = QueryGenerator().createQuery(_options)
      query match {
        case None => Array.empty[MetaInstance]
        case Some(x) => {
          println(x)
          client.search(x)
        }
      }
    }
  }

  def retrieve(): Option[DataFrame] = {
    if (options.isEmpty) {
      None
    } else {
      // Unlike search, no default LIMIT is added here.
      val query = QueryGenerator().createQuery(options)
      query match {
        case None => None
        case Some(x) => {
          println(x)
          val uuids = client.search(x).map(_.guid)
          // Only the first guid found is loaded, and any other matches are ignored.
          if (uuids.isEmpty) {
            None
          } else {
            // Load the first matching DataFrame
            client.load(uuids(0), sqlContext)
          }
        }
      }
    }
  }
}

object Catalog {
  def apply(sqlContext: SQLContext): Catalog = {
    new Catalog(sqlContext)
  }
}
