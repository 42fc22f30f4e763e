package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.discovery.InputFormats
import com.ibm.spark.ingest.discovery.semantic.classification.SemanticClassifier

/**
 * Semantic column specs by column name, from the "columnSpec" option (see InputFormats), e.g.
 * {{{
 *   "columnSpec" -> Map("contact" -> Map("type" -> "Email"))
 * }}}
 * Only specs whose type names a semantic type (in any letter case) are semantic specs.
 */
class SemanticInputFormats(val specs: Map[String, SemanticColumnSpec]) extends Serializable {

  def apply(colName: String): Option[SemanticColumnSpec] = specs.get(colName)
}

object SemanticInputFormats {
  val COLUMN_SPEC = InputFormats.COLUMN_SPEC
  val TYPE = InputFormats.TYPE

  def apply(parameters: Map[String, Any]): SemanticInputFormats = {
    val specs = parameters.getOrElse(COLUMN_SPEC, None) match {
      case m: scala.collection.Map[_, _] =>
        m.toSeq.flatMap {
          case (colName: String, spec: scala.collection.Map[_, _]) =>
            spec.find(_._1 == TYPE).flatMap(t => semanticType(String.valueOf(t._2))).map(colName -> SemanticColumnSpec(_))
          case _ => None
        }.toMap
      case _ => Map[String, SemanticColumnSpec]()
    }
    new SemanticInputFormats(specs)
  }

  private def semanticType(name: String): Option[String] =
    SemanticClassifier.identifiers.values.find(_.equalsIgnoreCase(name))
}
