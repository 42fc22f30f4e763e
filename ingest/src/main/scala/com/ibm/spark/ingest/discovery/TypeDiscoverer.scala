/*
 * Infers a value type from sample strings by trying converters in a fixed order: long, then
 * double, then date and timestamp unless handleDateTime is false. It falls back to STRING when
 * none match. The "discovery" parameter is forced to true before the converters are built.
 */
package com.ibm.spark.ingest.discovery

/**
 *  Type discoverer
 */

class TypeDiscoverer(parameters: Map[String,Any]) extends Serializable {
  val _parameters = parameters.getOrElse("discovery", None) match {
    case None => parameters + ("discovery" -> true)
    case b: Boolean => if (b) {
      parameters
    } else {
      parameters + ( "discovery" -> true )
    }
  }

  /**
   * A non-Boolean handleDateTime value fails at this cast.
   */
  val handleDateTime: Boolean = _parameters.getOrElse("handleDateTime", true).asInstanceOf[Boolean]

  private val discoverers = {
    val numerics =
      Array(
        new LongConverter(_parameters), new DoubleConverter(_parameters)
      )
    val dateTime =
      Array( new DateConverter(_parameters), new TimestampConverter(_parameters))

    if ( this.handleDateTime ) numerics ++ dateTime else numerics
  }

  def discoverType(value: String, previous: ValueType): ValueType = {
    // go through each discoverer, returning the first match.  Go in order, first.

    for (d <- discoverers) {
      // Converters whose type id is below previous are skipped, so later values can only yield the
      // same type or one with a higher id.
      if (previous.id <= d.getType.id) {
        val valueType = d.discoverType(value)
        if (valueType != ValueType.UNKNOWN)
          return valueType
      }
    }
    ValueType.STRING // default back to a string, everything is a valid string
  }

  def getDiscoveredPatterns(valueType: ValueType): Array[Discovery.Pattern] =
    // The result is empty when no converter has that type, for example STRING, or the date types
    // when handleDateTime is off.
    discoverers.find( _.getType == valueType ).map( _.getPatterns ).getOrElse( Array[Discovery.Pattern]() )
}
