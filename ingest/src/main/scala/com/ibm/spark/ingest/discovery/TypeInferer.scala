package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.discovery.reveal.RevealSpec
import org.apache.spark.sql.DataFrame

trait TypeInferer {

  /**
   * Infer the types of the columns of a DataFrame.
   *
   * @param df The DataFrame to inspect
   * @param parameters Parameters guiding the type inference
   * @return a new DataFrame carrying the inferred types
   */
  def infer(df: DataFrame, parameters: Map[String, Any]): DataFrame

  /**
   * The dictionary of valid values of a column, from the reveal spec (or the one the parameters
   * hold when none is given). Plain string entries apply to every column; an entry naming a column,
   * as a pair or an array (name, values...), adds its values for that column only.
   *
   * @return the valid values, empty when the column has no dictionary
   */
  def getDictionary(colName: String, parameters: Map[String, Any], revealSpec: Option[RevealSpec]): Set[String] = {
    revealSpec.orElse(RevealSpec(parameters)) match {
      case Some(spec) if spec.isReveable(colName) =>
        spec.dictionary.flatMap {
          case s: String => Seq(s)
          case (name, values) if name == colName => dictionaryValues(values)
          case a: Array[_] if a.nonEmpty && a(0) == colName => a.drop(1).flatMap(dictionaryValues)
          case _ => Seq()
        }.toSet
      case _ => Set()
    }
  }

  private def dictionaryValues(values: Any): Seq[String] = values match {
    case null => Seq()
    case a: Array[_] => a.flatMap(dictionaryValues)
    case s: Traversable[_] => s.toSeq.flatMap(dictionaryValues)
    case v => Seq(v.toString)
  }
}
