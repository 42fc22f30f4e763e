/*
 * Turns the optional "revealNA" entry of a parameter map into a RevealSpec saying which columns to
 * reveal, as what type, with what brackets and filter. The companion apply gives None when the
 * entry is absent and fills each missing key with a default, while the case class answers column
 * and bracket queries and builds adjusted copies.
 */
package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.discovery.RevealFilterType.RevealFilterType
import org.apache.spark.sql.types._

case class RevealSpec (
    mode: String,
    revealType: DataType,
    columns: Array[String],
    revealed: Set[Int] = Set(),
    brackets: (String, String),
    suppressBrackets: Boolean = false,
    pass: Boolean = false,
    filter: RevealFilterType = RevealFilterType.NONE) {

  /**
   * An empty column list means every column is revealable; a name is refused only when the list is
   * non-empty and lacks it.
   */
  def isReveable(colName: String): Boolean = {
    this.columns.isEmpty || this.columns.contains(colName)
  }

  /**
   * Either side alone counts, so a single-string setting stored as (open, null) still reports
   * true.
   */
  def hasBrackets(): Boolean = this.brackets._1 != null || this.brackets._2 != null

  /**
   * Builds a new spec with every other field carried over unchanged.
   */
  def withRevealed(r: Set[Int]) = RevealSpec(mode, revealType, columns, r, brackets, suppressBrackets, pass, filter)

  def withPass(f: Boolean) = RevealSpec(mode, revealType, columns, revealed, brackets, suppressBrackets, f, filter)

}

object RevealSpec {

  val REVEAL = "revealNA"

  private val MODE = "mode"
  private val ALL = "all"
  private val TYPE = "type"
  private val STRING = "string"
  private val COLUMNS = "columns"
  private val BRACKETS = "brackets"
  private val SUPPRESS_BRACKETS = "suppressBrackets"
  private val FILTER = "filter"
  private val PASS = "pass"

  /**
   * Defaults for absent keys are mode "all", type "string", no columns, no brackets, both flags
   * false and filter None.
   */
  def apply(parameters: Map[String, Any]): Option[RevealSpec] = {
    // NA Reveal Map
    // --------------------------
    // revealNA -> Map(mode  -> defaults to all
    //                 type  -> string (anything else is not revealed as string)
    //                 columns -> array of column names
    //                 brackets -> (open, close) or a single string
    //                 suppressBrackets, pass -> booleans
    //                 filter -> name of a RevealFilterType value
    //
    parameters.getOrElse(REVEAL, None) match {
      case None => None
      case revealed: Map[String, Any]  =>
        val mode: String = revealed.getOrElse(MODE, ALL).asInstanceOf[String]
        // The type name is lowercased, so "String" gives StringType, while any other name gives an
        // empty StructType.
        val revealType: DataType = (revealed.getOrElse(TYPE, STRING).asInstanceOf[String].toLowerCase) match {
          case STRING => StringType
          case _ =>  StructType(Seq())      // only string type for now
        }
        val columns : Array[String] = revealed.getOrElse(COLUMNS, Array.empty[String]).asInstanceOf[Array[String]]
        // A pair keeps both sides, a lone string becomes the open bracket with no close, and
        // anything else gives (null, null).
        val brackets: (String, String) = revealed.getOrElse(BRACKETS, None) match {
          case t: (String, String) @unchecked => (t._1.toString, t._2.toString)
          case a: String => (a, null)
          case _ => (null, null)
        }
        val pass = revealed.getOrElse(PASS, false).asInstanceOf[Boolean]
        val suppressBrackets = revealed.getOrElse(SUPPRESS_BRACKETS, false).asInstanceOf[Boolean]
        // The name is lowercased then capitalized, so "INVALID" finds Invalid, and an unknown name
        // falls back to None.
        val filter: RevealFilterType = RevealFilterType.find(revealed.getOrElse(FILTER, RevealFilterType.NONE.toString)
                                                                     .asInstanceOf[String].toLowerCase.capitalize) match {
          case Some(f: RevealFilterType) => f
          case _ => RevealFilterType.NONE
        }
        Some(RevealSpec(mode=mode, revealType=revealType, columns=columns, brackets=brackets, pass=pass, suppressBrackets=suppressBrackets, filter=filter))
    }

  }
}
