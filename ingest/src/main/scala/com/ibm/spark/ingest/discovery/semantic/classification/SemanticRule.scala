package com.ibm.spark.ingest.discovery.semantic.classification

import com.ibm.iis.dq.stan.api.{RuleSet, StandardizeOptions}
import org.apache.spark.sql.types.StructType

/**
 * How values of one semantic type are recognised and taken apart.
 * @param identifier the pattern that recognises the type (a key of SemanticClassifier.identifiers)
 * @param name the semantic type name
 * @param fields the names of the parts a value is extracted into, in struct order
 * @param structType the struct the extracted parts make up
 * @param ruleSet the standardization rule set that extracts the parts, if any
 * @param options the standardization options for that rule set
 */
case class SemanticRule(identifier: String,
                        name: String,
                        fields: Array[String],
                        structType: StructType,
                        ruleSet: Option[RuleSet] = None,
                        options: Option[StandardizeOptions] = None)
