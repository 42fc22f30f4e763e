package com.ibm.spark.ingest.catalog

/**
  * AtlasCatalogContext provides context information used by clients that load data to
  * the Atlas catalog.
  */
case class AtlasCatalogContext() extends CatalogContext
