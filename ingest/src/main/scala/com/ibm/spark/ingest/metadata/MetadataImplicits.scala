package com.ibm.spark.ingest.metadata

import org.apache.spark.sql.types.{Metadata, MetadataBuilder}

object MetadataImplicits {

  /**
   * One `set` for all metadata values: `set(metadata)` copies every entry of a metadata,
   * `set(key, value)` puts the value under the key with the put method of its type.
   */
  implicit class MetadataBuilderUtils(builder: MetadataBuilder) {

    def set(metadata: Metadata): MetadataBuilder = builder.withMetadata(metadata)

    def set(key: String, value: String): MetadataBuilder = builder.putString(key, value)

    def set(key: String, value: Long): MetadataBuilder = builder.putLong(key, value)

    def set(key: String, value: Boolean): MetadataBuilder = builder.putBoolean(key, value)

    def set(key: String, value: Metadata): MetadataBuilder = builder.putMetadata(key, value)

    def set(key: String, value: Array[String]): MetadataBuilder = builder.putStringArray(key, value)

    def set(key: String, value: Array[Double]): MetadataBuilder = builder.putDoubleArray(key, value)
  }
}
