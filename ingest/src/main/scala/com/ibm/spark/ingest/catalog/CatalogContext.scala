/*
 * A memberless marker type whose concrete class selects the catalog client.
 */
package com.ibm.spark.ingest.catalog

trait CatalogContext
