/*
 * Builds an optional reveal configuration from a loose parameter map: the nested map under the
 * "revealNA" key supplies mode, target type, columns, brackets, flags, filter and dictionary, each
 * defaulting when absent. The case class then answers column eligibility and bracket presence, and
 * returns copies with a new revealed index set or pass flag.
 */
package com.ibm.spark.ingest.discovery.reveal

import org.apache.spark.sql.types.{DataType, StringType, StructType}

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
  private val DICTIONARY = "dictionary"
  private val PASS = "pass"

  def apply(parameters: Map[String, Any]): Option[RevealSpec] = {
    // A missing key yields None; any other non-Map value raises a MatchError.
    parameters.getOrElse(REVEAL, None) match {
      case None => None
      case r: Map[String, Any] => {
        val mode = r.getOrElse(MODE, ALL).asInstanceOf[String]
        // The type name is compared case-insensitively, so "STRING" gives StringType, while any
        // other name gives an empty StructType.
        val revealType = r.getOrElse(TYPE, STRING).asInstanceOf[String].toLowerCase match {
          case STRING => StringType
          case _ => StructType(Seq())
        }
        val columns = r.getOrElse(COLUMNS, Array[String]()).asInstanceOf[Array[String]]
        // A pair sets both brackets; a lone string sets only the opening one, so "[" becomes ("[",
        // null); anything else leaves both null and hasBrackets false.
        val brackets =  r.getOrElse(BRACKETS, None) match {
          //explicitly specify user delimited tuple
          case t: (String, String) => (t._1.toString, t._2.toString)
          case b: String => (b, null)
          case _ => (null, null)
        }
        val pass = r.getOrElse(PASS, false).asInstanceOf[Boolean]
        val suppressBrackets = r.getOrElse(SUPPRESS_BRACKETS, false).asInstanceOf[Boolean]
        // The name is lowercased then capitalized before lookup, so "ALL" is searched as "All";
        // unmatched names fall back to NONE.
        val filter = RevealFilterType.find(
          r.getOrElse(FILTER, RevealFilterType.NONE.toString)
            .asInstanceOf[String]
            .toLowerCase
            .capitalize) match {
          case Some(f) => f
          case _ => RevealFilterType.NONE
        }
        val dictionary = r.getOrElse(DICTIONARY, None) match {
          case o: Array[Any] => o
          case _ => Array[Any]()
        }

        // The revealed set always starts empty here.
        Some(RevealSpec(mode, revealType, columns, Set(), brackets, suppressBrackets, pass, filter, dictionary))
      }
    }
  }
}

case class RevealSpec(mode:String,
                      revealType: DataType,
                      columns: Array[String],
                      revealed: Set[Int] = Set(),
                      brackets: (String, String),
                      suppressBrackets: Boolean = false,
                      pass: Boolean = false,
                      filter: RevealFilterType.RevealFilterType = RevealFilterType.NONE,
                      dictionary: Array[Any] = Array()) extends Serializable {

  def isReveable(colName: String): Boolean = {
    //if no columns specified, all columns are eligible for reveal
    columns.isEmpty || columns.contains(colName)
  }

  def hasBrackets(): Boolean = {
    //if either bracket character is specified
    brackets._1 != null || brackets._2 != null

  }

  //change set of revealed columns, create new object (immutable pattern)
  def withRevealed(r: Set[Int]) : RevealSpec = this.copy(revealed = r)

  //change pass flag, create new object (immutable pattern)
  def withPass(f: Boolean) : RevealSpec = this.copy(pass = f)
}
