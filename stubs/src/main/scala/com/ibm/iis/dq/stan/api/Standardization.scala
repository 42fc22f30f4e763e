// Stand-in for the data-quality standardization API (not the real library; see README): a plain
// rule-based standardizer. Its catalog holds one rule set, "USAddress", which splits a US postal
// address (e.g. "123 Main Street, Springfield, IL 62701") into its fields from the text.
package com.ibm.iis.dq.stan.api

import java.util

/** The engine a service runs on; the stand-in has one. */
final class EngineType private (val name: String)

object EngineType {
  val JAVA_ENGINE = new EngineType("JAVA")
}

/** How the output values are cased: the standardizer's own upper case, or as in the input. */
final class CaseMode private (val name: String)

object CaseMode {
  val UPPER = new CaseMode("UPPER")
  val PRESERVE = new CaseMode("PRESERVE")
}

class StandardizeOptions {
  private[api] var casing: CaseMode = CaseMode.UPPER
  private[api] var outputFields: Option[Seq[String]] = None

  def setOutputCasing(mode: CaseMode): Unit = casing = mode

  /** Only these fields are returned; without a list every field of the rule set is. */
  def setOutputFields(fields: util.List[String]): Unit = outputFields = Some(fields.toArray(Array[String]()).toSeq)
}

/** A rule set: named output fields and the function that fills them from the input text. */
abstract class RuleSet(val name: String) {
  def fields: Seq[String]
  private[api] def standardize(text: String): Map[String, String]
}

class RuleSetCatalog private[api] (ruleSets: Seq[RuleSet]) {
  def getRuleSet(name: String): RuleSet =
    ruleSets.find(_.name.equalsIgnoreCase(name)).getOrElse(
      throw new IllegalArgumentException(s"Unknown rule set '$name' (known: ${ruleSets.map(_.name).mkString(", ")})"))
}

class StandardizeResult private[api] (values: Map[String, String]) {
  /** @return the field's value, or null when the input has no such part or the field was not requested */
  def getValueByFieldName(name: String): String = values.getOrElse(name, null)
}

class StandardizationService private[api] (catalog: RuleSetCatalog) {

  def getCatalog: RuleSetCatalog = catalog

  /** Standardizes the input values (joined as one text, in order) with the rule set. */
  def standardize(ruleSet: RuleSet, values: Array[Object], options: StandardizeOptions): StandardizeResult = {
    val text = values.filter(_ != null).map(_.toString.trim).filter(_.nonEmpty).mkString(", ")
    val all = ruleSet.standardize(text)
    val selected = options.outputFields match {
      case Some(fields) => all.filterKeys(fields.contains)
      case None => all
    }
    new StandardizeResult(selected.map(p => p._1 -> (if (options.casing == CaseMode.UPPER) p._2.toUpperCase else p._2)))
  }
}

object StandardizationServiceFactory {
  def createService(engine: EngineType): StandardizationService =
    new StandardizationService(new RuleSetCatalog(Seq(new USAddressRuleSet)))
}

/**
 * House number, street name and type, unit, city, state and ZIP code of a US address. Commas
 * separate the street from the city; without them the street ends at its street type.
 */
private[api] class USAddressRuleSet extends RuleSet("USAddress") {
  val fields = Seq("HouseNumber", "StreetName", "StreetType", "Unit", "City", "State", "ZipCode")

  private val STREET_TYPES = Set("street", "st", "avenue", "ave", "road", "rd", "boulevard", "blvd", "drive", "dr",
    "lane", "ln", "way", "court", "ct", "place", "pl", "terrace", "ter", "parkway", "pkwy", "highway", "hwy")
  private val UNITS = Set("apt", "apartment", "suite", "ste", "unit", "#")
  private val STATES = ("AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH " +
    "NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY").split(" ").toSet

  private[api] def standardize(text: String): Map[String, String] = {
    // (token, index of the comma-separated part it came from)
    var tokens: List[(String, Int)] = text.split(",").toList.zipWithIndex.flatMap { case (part, i) =>
      part.trim.split("\\s+").filter(_.nonEmpty).map(t => (t, i))
    }
    var result = Map[String, String]()
    def take(field: String, ts: Seq[(String, Int)]): Unit =
      if (ts.nonEmpty) result += field -> ts.map(_._1).mkString(" ")

    if (tokens.nonEmpty && tokens.last._1.matches("\\d{5}(-\\d{4})?")) { take("ZipCode", Seq(tokens.last)); tokens = tokens.init }
    if (tokens.nonEmpty && STATES.contains(tokens.last._1.toUpperCase)) { take("State", Seq(tokens.last)); tokens = tokens.init }
    if (tokens.nonEmpty && tokens.head._1.matches("\\d+[A-Za-z]?(-\\d+)?")) { take("HouseNumber", Seq(tokens.head)); tokens = tokens.tail }

    val typeAt = tokens.indexWhere(t => STREET_TYPES.contains(t._1.stripSuffix(".").toLowerCase))
    val street =
      if (typeAt > 0) {
        take("StreetName", tokens.take(typeAt))
        take("StreetType", Seq(tokens(typeAt)))
        tokens.take(typeAt + 1)
      } else tokens.takeWhile(_._2 == tokens.head._2)
    if (typeAt <= 0) take("StreetName", street)
    tokens = tokens.drop(street.size)

    if (tokens.nonEmpty && (UNITS.contains(tokens.head._1.stripSuffix(".").toLowerCase) || tokens.head._1.startsWith("#"))) {
      val unit = if (tokens.head._1.length > 1 && tokens.head._1.startsWith("#")) tokens.take(1) else tokens.take(2)
      take("Unit", unit)
      tokens = tokens.drop(unit.size)
    }
    take("City", tokens)
    result
  }
}
