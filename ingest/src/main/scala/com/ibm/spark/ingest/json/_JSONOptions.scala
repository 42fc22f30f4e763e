package com.ibm.spark.ingest.json

import com.fasterxml.jackson.core.{JsonFactory, JsonParser}

/**
  * Options of the JSON row parser, under the names and with the defaults of Spark's JSON source,
  * so rows are read with the same Jackson features as the schema was inferred with.
  */
class _JSONOptions(val parameters: Map[String, String]) extends Serializable {

  private def flag(name: String, default: Boolean): Boolean =
    parameters.get(name).map(_.toBoolean).getOrElse(default)

  val allowComments: Boolean = flag("allowComments", false)
  val allowUnquotedFieldNames: Boolean = flag("allowUnquotedFieldNames", false)
  val allowSingleQuotes: Boolean = flag("allowSingleQuotes", true)
  val allowNumericLeadingZeros: Boolean = flag("allowNumericLeadingZeros", false)
  val allowNonNumericNumbers: Boolean = flag("allowNonNumericNumbers", true)
  val allowBackslashEscapingAnyCharacter: Boolean = flag("allowBackslashEscapingAnyCharacter", false)

  def setJacksonOptions(factory: JsonFactory): Unit = {
    factory.configure(JsonParser.Feature.ALLOW_COMMENTS, allowComments)
    factory.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, allowUnquotedFieldNames)
    factory.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, allowSingleQuotes)
    factory.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, allowNumericLeadingZeros)
    factory.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, allowNonNumericNumbers)
    factory.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, allowBackslashEscapingAnyCharacter)
  }
}
