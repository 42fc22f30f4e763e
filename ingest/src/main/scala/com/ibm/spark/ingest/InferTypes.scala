package com.ibm.spark.ingest

import com.ibm.spark.ingest.EnrichOptions._
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import com.ibm.spark.ingest.discovery._
import com.ibm.spark.ingest.discovery.reveal.RevealSpec
import com.ibm.spark.ingest.discovery.semantic.SemanticTypeInferer
import com.ibm.spark.ingest.catalog._
import com.ibm.spark.ingest.catalog.CatalogImplicits._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

/**
 * Infers the underlying data types for a {@link DataFrame} and returns a new {@link DataFrame}
 * with metadata "types" that can be used for schema discovery.
 *
 * a.k.a "Schema Discovery"
 */
object InferTypes {
  val TYPE = "inferred_type"
  val OCCURRENCE = "inferred_occurrence"

  /**
   * EXTRACT_FIELDS is forced to false, overriding whatever the caller passed.
   */
  def execute(original: DataFrame, parameters:Map[String,Any]=Map()):DataFrame = {
    // Enable the primitive/native type scanner to condition the values, but do not 'extract' the new types
    // in to separate columns/fields.
    val options = parameters + (EnrichOptions.EXTRACT_FIELDS -> false)

    runTypeInferrence(original, options)
  }

  /**
    * Infer the Types in the DataFrame
    *
    * @param original DataFrame to use
    * @return DataFrame with inferred types in the Metadata
    */
  def runTypeInferrence(original: DataFrame, options:Map[String,Any]=Map() ): DataFrame = {
      // Semantic inference is off unless asked for. Primitive inference then defaults to the
      // opposite, but both may be enabled explicitly. In that case the semantic pass, which
      // already runs primitive inference, goes first.
      val inferSemanticTypes = options.getOrElse(SEMANTIC_TYPES, false ).asInstanceOf[Boolean]
      // primitive types are inferred by default only when semantic types are not
      var defaultPrim = false
      if (!inferSemanticTypes )
        defaultPrim = true
      val inferPrimitiveTypes = options.getOrElse(PRIMITIVE_TYPES, defaultPrim ).asInstanceOf[Boolean]

    var result = original
    if (inferSemanticTypes )
       result = this.inferSemanticTypes( result, options )

    if (inferPrimitiveTypes)
        result = this.inferPrimitiveTypes( result, options )

    // The frame is registered only when some inference ran. Otherwise the original is returned
    // untouched.
    if( inferPrimitiveTypes || inferSemanticTypes )
        result = store( result )

      result
  }

  /**
    * Add Inferred Type metadata to a columns existing metadata
    *
    * @param inferredType type string ("string","int","double","date","boolean","long")
    * @param occ occurrence of that type in the sample
    * @param metadata the previous metadata on the column
    * @return Metadata
    */
  def addInferredTypeMetaData(inferredType: String, occ: Long, metadata: Metadata): Metadata = {
    // The count is stored as a whole percentage (Long), as inference stores it.
    new MetadataBuilder().withMetadata(metadata).putString(TYPE, inferredType).putLong(OCCURRENCE, occ).build()
  }

  /**
    * Creates new Inferred Type metadata
    *
    * @param inferredType type string ("string","int","double","date","boolean","long")
    * @param occ occurrence of that type in the sample
    * @return Metadata
    */
  def createMetaData(inferredType: String, occ: Long): Metadata = {
    new MetadataBuilder().putString(TYPE, inferredType).putLong(OCCURRENCE, occ).build()
  }

  /**
    * Runs the primitive and then the semantic type inference on the passed DataFrame.
    *
    * @param original DataFrame to use
    * @return returns new DataFrame
    */
  def inferSemanticTypes(original: DataFrame, parameters:Map[String,Any] = Map()): DataFrame = {
      // No REVEAL option gives None. A map gets "pass" and "suppressBrackets" forced to true,
      // replacing any caller values. The type arguments are not checked at runtime, and any other
      // value throws a MatchError.
      val revealSpec = parameters.getOrElse(RevealSpec.REVEAL, None ) match {
        case None => None
        case reveal: Map[String, Any] @unchecked => reveal + ("pass" -> true) + ("suppressBrackets" -> true )
      }

    //cleanup
    // Dropping EXTRACT_FIELDS keeps the inner primitive pass from extracting columns. The semantic
    // pass below still receives the caller's original parameters.
    val newParams = parameters + ( RevealSpec.REVEAL -> revealSpec ) - EnrichOptions.EXTRACT_FIELDS

    // Run the semantic type inference on the primitive-typed frame
    val result = SemanticTypeInferer.infer( PrimitiveTypeInferer.infer(original,newParams), parameters)

    // Only a caller that sets EXTRACT_FIELDS gets a second primitive pass. Through execute it is
    // always false.
    val shouldConvert = parameters.getOrElse(EnrichOptions.EXTRACT_FIELDS, false ).asInstanceOf[Boolean]

    // Extract any revealed types into real columns?
   if( shouldConvert ) PrimitiveTypeInferer.infer( result,parameters) else result
  }

  /**
   * Only columns with TYPE metadata are listed, one line each, for example
   * age:{"inferred_type":"int",...}. THRESHOLD and both discovered-type arrays must also be
   * present, or the metadata getters throw.
   */
  def printTypes(original: DataFrame) : String = {
      var typesString: String =""

      for (col <- original.columns) {
          if (original.schema(col).metadata.contains(TYPE)) {

              typesString += col + ":{"
              typesString += "\""+TYPE+"\":\""+ original.schema(col).metadata.getString(TYPE)+ "\","

              typesString += "\""+OCCURRENCE+"\":\""+ original.schema(col).metadata.getLong( OCCURRENCE).toString+ "\","
              typesString += "\""+THRESHOLD+"\":\""+ original.schema(col).metadata.getLong( THRESHOLD).toString+ "\","

              if (original.schema(col).metadata.contains(REVEALED_TYPE)) {
                  typesString += "\""+REVEALED_TYPE+"\":\""+ original.schema(col).metadata.getString(REVEALED_TYPE) + "\","
              }

              typesString += "\""+DISCOVERED_DATA_TYPES+"\":["+ original.schema(col).metadata.getStringArray(DISCOVERED_DATA_TYPES).mkString(", ") + "],"
              typesString += "\""+DISCOVERED_DATA_TYPE_PERCENTAGES+"\":["+ original.schema(col).metadata.getDoubleArray(DISCOVERED_DATA_TYPE_PERCENTAGES).mkString(", ") +"]"

              if (original.schema(col).metadata.contains(DISCOVERED_DATA_QUALITY)) {
                  typesString += ",\""+DISCOVERED_DATA_QUALITY+"\":[" + original.schema(col).metadata.getDoubleArray( DISCOVERED_DATA_QUALITY ).mkString(", ") + "]"
              }
              typesString +="}\n"
          }
      }
      typesString
  }

  /**
    * Runs the primitive type inference on the passed DataFrame.
    *
    * @param original DataFrame to use
    * @return returns new DataFrame
    */
  def inferPrimitiveTypes(original: DataFrame, parameters: Map[String,Any] = Map() ): DataFrame = {
      // Run the TypeInferrer
      PrimitiveTypeInferer.infer( original, parameters)
  }

  /**
    * Records the frame in the catalog as a child of the entry its columns come from, under the
    * given operation; the profile records its frames through here too.
    */
  def store( df:DataFrame, operation: String = "inferTypes", nameSuffix: String = " (inferred types)",
             descriptionPrefix: String = "Inferred dataframe for " ) : DataFrame = {
      val (catalog,consistency) = CatalogUtils.dataFrame2uuid(df)

      // Only a frame whose catalog ids are all consistent is registered. Any other frame is
      // returned as is.
      if( Consistency.All == consistency ) {
          val catalogContext: CatalogContext = df.dataFrame2catalogContext()
          val catalogClient = CatalogClient(catalogContext)

          // The first catalog id is taken as the parent, so the list must be non-empty.
          val parent = catalog.head

          val df_name = parent + nameSuffix
          val df_desc = descriptionPrefix + parent
          var attributes: Map[String, Any] = Map()
          attributes += (CatalogClient.INGEST_OPERATION -> operation)
          attributes += (CatalogClient.DATA_FRAME_SCHEMA -> df.schema2json)
          val df_tags: Array[String] = Array[String]()
          val dfe = new com.ibm.spark.ingest.catalog.DataFrameEntity(df_name, df_desc, attributes, Array(parent), df_tags)
          val id: Option[String] = catalogClient.create(dfe)

          // The schema saved at create time is taken before the new id is attached, so the entry's
          // schema is rewritten from the frame that carries the id.
          id match {
              case Some(x) => {
                  val _df = df.associateUuid(x)
                  catalogClient.update(x, CatalogClient.DATA_FRAME_SCHEMA, _df.schema2json)
                  _df

              }
              // When creation yields no id, the frame is returned without an associated id.
              case None => {
                  df
              }

          }
      } else df
  }

}
