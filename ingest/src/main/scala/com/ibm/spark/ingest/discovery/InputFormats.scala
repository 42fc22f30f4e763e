package com.ibm.spark.ingest.discovery

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.Metadata

/**
 * What a caller (or an earlier inference) states about a column: its type, the formats of its
 * values, and the converter parameters (locale, separators, time zone) that read them.
 */
case class ColumnSpec(valueType: ValueType,
                      formats: Array[String] = Array[String](),
                      parameters: Map[String, Any] = Map[String, Any]())

/**
 * Column specs by column name, from the "columnSpec" option or from the column metadata a former
 * inference left.
 *
 * The option maps column names to specs, each a map with a "type" (a ValueType name such as "Date",
 * in any letter case), optional "formats" (one format or several) and optional converter parameters:
 * {{{
 *   "columnSpec" -> Map("joined" -> Map("type" -> "Date", "formats" -> Array("dd.MM.yyyy")),
 *                       "amount" -> Map("type" -> "Double", "locale" -> "de-DE"))
 * }}}
 */
class InputFormats(val specs: Map[String, ColumnSpec]) extends Serializable {

  def apply(colName: String): Option[ColumnSpec] = specs.get(colName)

  /**
   * The specs of both, those of this one winning for a column both name.
   */
  def merge(other: InputFormats): InputFormats = new InputFormats(other.specs ++ specs)
}

object InputFormats {
  val COLUMN_SPEC = "columnSpec"
  val TYPE = "type"
  val FORMATS = "formats"

  val MISSING_VALUES = "missingValues"
  val DISCRETE_VALUES = "discreteValues"
  val RANGE = "range"
  val TREAT_NULL_AS_MISSING = "treatNullAsMissing"
  val TREAT_WHITESPACE_AS_MISSING = "treatWhitespaceAsMissing"

  /** The converter parameters a column spec carries (String values, except the Boolean grouping flag). */
  val STRING_PARAMETERS = Array("locale", "decimalSeparator", "groupingSeparator", "timeZone")
  val BOOLEAN_PARAMETERS = Array("groupingUsed")

  def apply(parameters: Map[String, Any]): InputFormats = {
    val specs = parameters.getOrElse(COLUMN_SPEC, None) match {
      case m: scala.collection.Map[_, _] =>
        m.toSeq.flatMap {
          case (colName: String, spec: scala.collection.Map[_, _]) =>
            Some(colName -> columnSpec(spec.map(x => x._1.toString -> x._2).toMap))
          case _ => None
        }.toMap
      case _ => Map[String, ColumnSpec]()
    }
    new InputFormats(specs)
  }

  def apply(df: DataFrame): InputFormats = {
    val specs = df.schema.fields.flatMap(f => {
      if (f.metadata.contains(COLUMN_SPEC)) columnSpec(f.metadata.getMetadata(COLUMN_SPEC)).map(f.name -> _)
      else None
    }).toMap
    new InputFormats(specs)
  }

  /**
   * A spec given as option. Without a known type it is a spec of type UNKNOWN, which still carries
   * formats and parameters.
   */
  private def columnSpec(spec: Map[String, Any]): ColumnSpec = {
    val valueType = spec.getOrElse(TYPE, None) match {
      case t: String => ValueType.find(t.toLowerCase.capitalize).getOrElse(ValueType.UNKNOWN)
      case _ => ValueType.UNKNOWN
    }
    val formats: Array[String] = spec.getOrElse(FORMATS, None) match {
      case f: String => Array(f)
      case f: Array[_] => f.map(_.toString)
      case f: Traversable[_] => f.map(_.toString).toArray
      case _ => Array[String]()
    }
    val parameters = spec.filter(x => STRING_PARAMETERS.contains(x._1) || BOOLEAN_PARAMETERS.contains(x._1))
    ColumnSpec(valueType, formats, parameters)
  }

  /**
   * A spec stored in column metadata. A type that is no ValueType (a semantic type) gives none.
   */
  private def columnSpec(metadata: Metadata): Option[ColumnSpec] = {
    val valueType = if (metadata.contains(TYPE)) ValueType.find(metadata.getString(TYPE)) else Some(ValueType.UNKNOWN)
    valueType.map(t => {
      val formats = if (metadata.contains(FORMATS)) metadata.getStringArray(FORMATS) else Array[String]()
      val strings = STRING_PARAMETERS.filter(metadata.contains).map(k => k -> metadata.getString(k))
      val booleans = BOOLEAN_PARAMETERS.filter(metadata.contains).map(k => k -> metadata.getBoolean(k))
      ColumnSpec(t, formats, (strings ++ booleans).toMap)
    })
  }
}
