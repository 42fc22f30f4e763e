package com.ibm.spark.ingest.catalog

/**
  * NullCatalogContext provides context information for catalog clients that ignore context information.
  */
case class NullCatalogContext() extends CatalogContext
