package com.ibm.spark.ingest.discovery.semantic.classification

import java.util.regex.Pattern

import org.apache.spark.sql.types.StructType

import scala.collection.immutable.ListMap

/**
 * The semantic types: each is recognised by a pattern (identifiers) and taken apart into fields,
 * as a whole value (SimpleClassifier) or, for the extractables, by a standardization rule set
 * (StanClassifier).
 */
object SemanticClassifier {

  /**
   * @param rule the standardization rule set that extracts the fields
   * @param fields the fields kept; empty takes the rule set's own list from /rulesets/<rule>.json
   */
  case class Extractable(rule: String, fields: List[String] = Nil)

  val EMAIL = "Email"
  val PHONE_NUMBER = "PhoneNumber"
  val ADDRESS = "Address"

  private val ADDRESS_PATTERN = "(?i)\\d{1,6}[a-z]?\\s+([a-z0-9.'-]+\\s+){1,4}" +
    "(street|st|avenue|ave|road|rd|boulevard|blvd|drive|dr|lane|ln|way|court|ct|place|pl)\\.?" +
    "(,?\\s*(apt|suite|ste|unit|#)\\.?\\s*\\w+)?" +
    "(,?\\s+[a-z][a-z .'-]*?)?(,?\\s+[a-z]{2})?(,?\\s+\\d{5}(-\\d{4})?)?"

  /** Pattern -> semantic type name; a value takes the type of the first pattern it matches whole. */
  val identifiers: ListMap[String, String] = ListMap(
    "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}" -> EMAIL,
    "(\\+?1[ .-]?)?(\\(\\d{3}\\) ?|\\d{3}[ .-]?)\\d{3}[ .-]?\\d{4}" -> PHONE_NUMBER,
    ADDRESS_PATTERN -> ADDRESS)

  /** Identifier -> the rule set and fields that take its values apart. */
  val extractables: Map[String, Extractable] = Map(
    ADDRESS_PATTERN -> Extractable("USAddress", List("HouseNumber", "StreetName", "StreetType", "City", "State", "ZipCode")))

  private[classification] lazy val patterns: Seq[(Pattern, String)] =
    identifiers.toSeq.map(p => (Pattern.compile(p._1), p._2))

  private lazy val extractors: Map[String, (SemanticRule, ValueExtractor)] =
    SimpleClassifier.getRules().map(p => p._1 -> (p._2, SimpleClassifier: ValueExtractor)) ++
      StanClassifier.getRules().map(p => p._1 -> (p._2, StanClassifier: ValueExtractor))

  /** @return true for the name of a semantic type */
  def isType(name: String): Boolean = name != null && identifiers.values.exists(_ == name)

  /** @return the semantic type of the value, or null when it has none */
  def getType(v: String): String = SimpleClassifier.analyze(v).orNull

  /** @return the value's parts for the fields of the type's rule; empty for a type that is not semantic */
  def extract(v: String, semanticType: String): Array[String] = extractors.get(semanticType) match {
    case Some((rule, extractor)) => extractor.extract(v.trim, rule)
    case None => Array[String]()
  }

  /** @return the struct of the type's fields */
  def getStructType(semanticType: String): StructType = extractors.get(semanticType) match {
    case Some((rule, _)) => rule.structType
    case None => throw new IllegalArgumentException(s"Not a semantic type: $semanticType")
  }
}
