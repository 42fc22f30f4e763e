// Stand-in for the text analytics engine's operator graph (not the real library; see README): it
// loads no compiled modules, but answers the output views DateTime, Address, Person, Organization
// and PhoneNumber with plain rules (regular expressions and a few word lists) run over the
// document's text.
package com.ibm.avatar.api

import java.util
import java.util.regex.{Matcher, Pattern}

import com.ibm.avatar.algebra.datamodel._
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig

class OperatorGraph private (modules: Array[String], tokenizer: TokenizerConfig) {
  import OperatorGraph._

  private val documentSchema = new TupleSchema(Array(TEXT), Array(FieldType.TEXT_TYPE))

  def getDocumentSchema: TupleSchema = documentSchema

  /**
   * Runs the requested output views (all of them when views is null) over the document's text.
   * @return the tuples of each requested view, one tuple per match in document order
   */
  def execute(doc: Tuple, views: Array[String], externalViews: util.Map[String, TupleList]): util.Map[String, TupleList] = {
    val text = Option(doc.values(0).asInstanceOf[String]).getOrElse("")
    val names = if (views == null) VIEWS.keys.toArray else views
    val result = new util.HashMap[String, TupleList]()
    names.foreach { name =>
      val view = VIEWS.getOrElse(name,
        throw new IllegalArgumentException(s"No output view '$name' in modules ${modules.mkString(", ")}"))
      result.put(name, view.run(text))
    }
    result
  }
}

object OperatorGraph {
  private val TEXT = "text"

  /**
   * @param moduleNames the modules to load (kept for messages; the stand-in's views are built in)
   * @param modulePath where compiled modules would be read from (unused)
   * @param externalTypeInfo external dictionaries and tables (unused, may be null)
   */
  def createOG(moduleNames: Array[String], modulePath: String, externalTypeInfo: AnyRef,
               tokenizer: TokenizerConfig): OperatorGraph = new OperatorGraph(moduleNames, tokenizer)

  /**
   * An output view: each field is a span over a group of a matching pattern (group 0 is the whole
   * match). Overlapping matches keep the earliest, then the longest.
   */
  private case class View(fields: Array[String], groups: Array[Int], patterns: Seq[Pattern]) {
    private val schema = new TupleSchema(fields, fields.map(_ => FieldType.SPAN_TYPE))

    def run(text: String): TupleList = {
      val found = patterns.flatMap { p =>
        val m = p.matcher(text)
        Iterator.continually(m).takeWhile(_.find()).map(spans(text, _)).toList
      }.sortBy(s => (s._1, -s._2))
      var end = -1
      val tuples = found.filter(s => if (s._1 >= end) { end = s._2; true } else false).map { s =>
        val t = schema.createTup
        s._3.indices.foreach(i => t.values(i) = s._3(i))
        t
      }
      new TupleList(schema, tuples)
    }

    private def spans(text: String, m: Matcher): (Int, Int, Array[Span]) =
      (m.start, m.end, groups.map(g => if (m.start(g) < 0) null else new Span(text, m.start(g), m.end(g))))
  }

  private val MONTH = "(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|June?|July?|Aug(?:ust)?|" +
    "Sep(?:t(?:ember)?)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)"
  private val TIME = "\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s?[AaPp]\\.?[Mm]\\.?)?"
  private val STREET_TYPE = "(?:Street|St|Avenue|Ave|Road|Rd|Boulevard|Blvd|Drive|Dr|Lane|Ln|Way|Court|Ct|Place|Pl)"
  private val WORD = "[A-Z][a-z]+"
  private val GIVEN_NAMES = Seq("James", "John", "Robert", "Michael", "William", "David", "Richard", "Thomas",
    "Mary", "Patricia", "Jennifer", "Linda", "Elizabeth", "Barbara", "Susan", "Sarah", "Anna", "Maria", "Peter", "Paul")
  private val ORG_SUFFIX = "(?:Inc|Corp|Corporation|Ltd|LLC|Company|Co|Group|Bank|Foundation|Institute|Association)"

  private def p(regex: String): Pattern = Pattern.compile(regex)

  private val VIEWS: Map[String, View] = Map(
    "PhoneNumber" -> View(Array("phone"), Array(0), Seq(
      p("(?<![\\w+])(?:\\+?1[ .-]?)?(?:\\(\\d{3}\\)\\s?|\\d{3}[ .-])\\d{3}[ .-]\\d{4}(?!\\d)"))),
    "DateTime" -> View(Array("datetime"), Array(0), Seq(
      p(s"\\b\\d{4}-\\d{2}-\\d{2}(?:[T ]$TIME)?(?!\\d)"),
      p(s"\\b\\d{1,2}/\\d{1,2}/\\d{2,4}(?:\\s$TIME)?(?!\\d)"),
      p(s"\\b$MONTH\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s+\\d{4})?\\b"),
      p(s"\\b\\d{1,2}(?:st|nd|rd|th)?\\s+$MONTH\\.?(?:,?\\s+\\d{4})?\\b"),
      p(s"\\b$TIME(?!\\d)"))),
    "Address" -> View(Array("address", "city", "state", "zip"), Array(0, 1, 2, 3), Seq(
      p(s"\\b\\d{1,6}\\s+(?:[A-Z][A-Za-z]*\\s+){1,4}?$STREET_TYPE\\.?" +
        s"(?:,?\\s+(?:Apt|Suite|Ste|Unit)\\.?\\s*\\w+)?,\\s*($WORD(?:\\s+$WORD)*),\\s*([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)\\b"))),
    "Person" -> View(Array("person"), Array(0), Seq(
      p(s"\\b(?:Mr|Mrs|Ms|Miss|Dr|Prof)\\.?\\s+$WORD(?:\\s+$WORD)?\\b"),
      p(s"\\b(?:${GIVEN_NAMES.mkString("|")})(?:\\s+[A-Z]\\.)?\\s+$WORD(?:-$WORD)?\\b"))),
    "Organization" -> View(Array("organization"), Array(0), Seq(
      p(s"\\b(?:[A-Z][\\w&-]*\\s+){0,2}[A-Z][\\w&-]*,?\\s+$ORG_SUFFIX\\b\\.?"),
      p(s"\\b(?:University|Bank|Institute|Ministry) of(?:\\s+$WORD)+")))
  )
}
