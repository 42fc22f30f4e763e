package com.ibm.spark.ingest.catalog

import scala.collection.JavaConverters.iterableAsScalaIterableConverter
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types._
import com.ibm.analytics.oms.instance.OMInstance

/**
 *  catalog implicits
 */
object CatalogImplicits {

  implicit class OMInstanceUtils(omInstance: OMInstance) {
    def omInstance2metaInstance(): MetaInstance = {
      MetaInstance(omInstance)
    }
  }

  private def asCatalogContext(sparkContext: SparkContext): CatalogContext = {
    // The metadata flag defaults to true, so when the key is unset the Atlas context is used. Only
    // an explicit false selects the null context.
    sparkContext.getConf.getBoolean("com.ibm.analytics.metadata.enabled", true) match {
      case true => new AtlasCatalogContext()
      case false => new NullCatalogContext()
    }
  }

  implicit class SQLContextUtils(sqlContext: SQLContext) {
    def sqlContext2catalogContext(): CatalogContext = {
      asCatalogContext(sqlContext.sparkContext)
    }
  }

  implicit class DataFrameUtils(df: DataFrame) {

    val UUID = "__uuid"
    val SCHEMA = "schema"

    /**
     *  associate a new UUID with the dataframe. It is not necessarily the case that the dataframe
     *  gets persisted with this UUID, as a UUID could already exist for the same entity.
     *  @param uuid to associate
     *  @return dataframe with new UUID in place (does not mean it succeeded, IMMUTABLE!)
     */
    def associateUuid(uuid: String): DataFrame = {
      /**
       *  loop over all fields of this data frame, updating each time a new metadata instance containing
       *  the UUID metadata instance defined before. When this loop completes, all fields have a UUID
       *  pointing to the same value.
       */
      var result = df

      val fields = df.schema.fields
      fields.toList.foreach(field => {
        val m = field.metadata
        val mb = m match {
          // A field with no metadata starts from an empty builder. Otherwise its existing keys are
          // kept, and __uuid is added or overwritten.
          case null => new MetadataBuilder()
          case m =>  new MetadataBuilder().withMetadata(m)
        }
        // withColumn with the same name replaces the column in place. Reading from result, not df,
        // keeps the uuid already put on earlier columns.
        result = result.withColumn(field.name, result(field.name).as(field.name, mb.putString(UUID,uuid).build() ) )
      })
      result
    }

    /**
     *  retrieve any uuids associated with the dataframe. There may be none (null) or 1 uuid(common case).
     *  There should not be more than 1 different UUID, but this is possible by operations such as JOIN
     *  of 2 annotated dataframes.
     *  @return (field name, uuid) pairs, one per field; the uuid is null for fields without one
     */
    def dataFrame2uuid(): Array[(String, String)] = {
      // Returns one pair per schema field, in schema order. After a join, different fields can
      // carry different uuids.
      df.schema.fields.map(field => {
        /**
         *  for each field in the schema, retrieve the uuid
         */
        field.metadata match {
          case null => (field.name, null)
          // The contains check makes a field without __uuid yield null, where getString would
          // fail.
          case metadata => (field.name, metadata.contains(UUID) match {
            case true => metadata.getString(UUID)
            case false => null
          })
        }
      })
    }

    /**
     *  same as sqlContext2catalogContext by transitivity. The catalog services catalog contexts
     *  that are relevant to the dataframe.
     *  @return catalog context for the supplied dataframe
     */
    def dataFrame2catalogContext(): CatalogContext = {
      asCatalogContext(df.sqlContext.sparkContext)
    }

    /**
     * For example, the output is {"schema":{"type":"struct","fields":[...]}}, which json2schema
     * reads back through the "schema" key.
     */
    def schema2json(): String = {

      // prefix the schema with the "schema" keyword
      "{\"" + SCHEMA + "\":" + df.schema.json + "}"

    }

    /**
     * The cast throws if the stored type is not a struct.
     */
    def json2schema(json: String, sqlContext: SQLContext): DataFrame = {

      // retrieve the data frame schema
      val schema = DataType.fromJson(
          org.json4s.jackson.JsonMethods.compact(
            org.json4s.jackson.JsonMethods.parse(json) \ SCHEMA)).asInstanceOf[StructType]

      // the available data frame processors
      val processors: Iterable[CatalogDataFrameProcessor] = java.util.ServiceLoader.load(classOf[CatalogDataFrameProcessor]).asScala

      // iterate over all processors
      var dfr = df
      // Processors run in ServiceLoader discovery order, each receiving the previous one's output.
      // With none registered, df is returned unchanged.
      processors.foreach(processor => {
          // update the dataframe with the processor
          dfr = processor.process(dfr, schema, sqlContext)
      })
      dfr

    }

  }

}
