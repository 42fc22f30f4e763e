package com.ibm.spark.text

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{RelationProvider, BaseRelation}

class DefaultSource extends RelationProvider {

  /**
   * Verifies that the path is specified.
   * TODO: move out to utility class.
   */
  private def checkPath(parameters:Map[String, String]):String = {
    // getOrElse evaluates its default lazily, so sys.error throws only when the "path" key is
    // absent.
    parameters.getOrElse("path", sys.error("'path' must be specified for CSV data."))
  }

  /**
   * Reads the metadata option as a boolean, defaulting to false.
   */
  private def checkIncludeMetadata(parameters: Map[String, String]):Boolean = {
    // toBoolean accepts only "true" or "false" in any case and throws on anything else; a missing
    // key means false.
    parameters.getOrElse("includeMetadata", "false").toBoolean
  }

  /**
   * Creates a Relation for extracting text from documents.
   *
   * Only the createRelation method without the "schema" parameter is implemented, since the schema is
   * inferred. Users cannot define their own schema for files processed by this data source
   * because it has a fixed schema.
   *
   * @param sqlContext
   * @param parameters
   * @return Returns the constructed relation.
   */
  override def createRelation(sqlContext: SQLContext,
                              parameters: Map[String, String]): BaseRelation = {
    val path = checkPath(parameters)
    val includeMetadata = checkIncludeMetadata(parameters)
    // The SQLContext goes in a separate parameter list from the options.
    new TextContentRelation(path, includeMetadata)(sqlContext)
  }

}
