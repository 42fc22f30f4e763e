/*
 * Builds a standardization rule for each extractable identifier and runs values through a
 * Java-engine StandardizationService to split them into named fields. Field names come from the
 * extractable's own list or, when that list is empty, from a bundled JSON ruleset filtered to
 * columns with usage "BI". Each rule holds the catalog ruleset, options that preserve casing and
 * limit output to those fields, and a matching all-string Spark schema.
 */
package com.ibm.spark.ingest.discovery.semantic.classification

import com.ibm.iis.dq.stan.api._
import com.ibm.spark.ingest.using
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.collection.JavaConversions._

private[classification] object StanClassifier extends RuleProvider with ValueExtractor {
  val service: StandardizationService = StandardizationServiceFactory.createService(EngineType.JAVA_ENGINE)

  private def getFields(rule: String): List[String] = {
    // The resource is read from /rulesets/<rule>.json on the classpath, and the stream is handed
    // to using for the duration of the parse.
    using(getClass.getResourceAsStream(s"/rulesets/$rule.json")) { stream =>
      val json = parse(stream)
      implicit val formats = DefaultFormats
      val columns = (json \ "columns").asInstanceOf[JArray]
      columns.values.filter(_.asInstanceOf[Map[String,Any]]("usage") == "BI") map(_.asInstanceOf[Map[String,Any]]("name").asInstanceOf[String])
    }
  }

  private def struct(fields: Seq[String]): StructType = {
    def fold(fs: Seq[String], acc: List[StructField]): List[StructField] =
      (acc /: fs) { (l, a) =>
        StructField(a, StringType, nullable=true)::l}

    def list(fs: Seq[String]): List[StructField] = fold(fs, Nil).reverse

    StructType(list(fields).toArray)
  }

  val rules: Map[String, SemanticRule] = SemanticClassifier.extractables.map { x =>
    val key = SemanticClassifier.identifiers(x._1)
    val fields = if (x._2.fields.length != 0) x._2.fields else getFields(x._2.rule)
    val options = new StandardizeOptions()
    options.setOutputCasing(CaseMode.PRESERVE)
    options.setOutputFields(fields)
    key -> SemanticRule(x._1, key, fields.toArray, struct(fields), Some(service.getCatalog.getRuleSet(x._2.rule)),
      Some(options))
  }.toMap

  override def getRules(): Map[String, SemanticRule] = rules

  // Apply rule to return the value of each of its fields
  override def extract(v: String, rule: SemanticRule): Array[String] = {
    // The option values are unwrapped with get, so a rule built here must carry both a ruleset and
    // options. The fields are then read back by name, in the rule's own order.
    val r = service.standardize(rule.ruleSet.get, Array[Object](v), rule.options.get)
    rule.fields.map(r.getValueByFieldName(_))
  }
}
