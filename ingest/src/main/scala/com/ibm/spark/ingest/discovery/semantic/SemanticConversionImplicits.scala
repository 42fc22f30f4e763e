package com.ibm.spark.ingest.discovery.semantic

import org.apache.spark.sql.types.{Metadata, MetadataBuilder}

object SemanticConversionImplicits {

  implicit class SemanticValueConverterUtils(v: SemanticValueConverter) {
    /**
     * The column spec of the converter's semantic type, under COLUMN_SPEC, as SemanticTypeInferer
     * and SemanticInputFormats read it back.
     */
    def valueConverter2Metadata: Metadata = {
      val spec = new MetadataBuilder().putString(SemanticInputFormats.TYPE, v.valueType).build()
      new MetadataBuilder().putMetadata(SemanticInputFormats.COLUMN_SPEC, spec).build()
    }
  }
}
