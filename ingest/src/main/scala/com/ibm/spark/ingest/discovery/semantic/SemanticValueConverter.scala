/*
 * Converts raw string values into ValueResult objects of string type by delegating to a
 * StringConverter. The companion's apply overloads and the auxiliary constructors fill in
 * defaults: UNKNOWN for the value type, and empty formats and dictionary. When the converter is
 * built, a "discovery" flag set to true is stripped from the parameter map that the discovery
 * package reads back through parameters().
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.discovery.{StringConverter, ValueResult, ValueType}

import scala.collection.mutable

object SemanticValueConverter extends Serializable {
  def apply(parameters: Map[String, Any], valueType: String, mapTypes: mutable.HashMap[String, (String, Array[String])], formats: Array[String] = Array[String]()): SemanticValueConverter = new SemanticValueConverter(parameters, valueType, mapTypes, formats)
  def apply(parameters: Map[String, Any], valueType: String, mapTypes: mutable.HashMap[String, (String, Array[String])], formats: Array[String], dictionary: Set[String]): SemanticValueConverter = new SemanticValueConverter(parameters, valueType, mapTypes, formats, dictionary)
}

class SemanticValueConverter(parameters: Map[String, Any], val valueType: String, val mapTypes: mutable.HashMap[String, (String, Array[String])], formats: Array[String] = Array[String](), dictionary: Set[String] = Set[String]()) extends Serializable {

  def this(parameters: Map[String, Any], mapTypes: mutable.HashMap[String, (String, Array[String])]) {
    this(parameters, ValueType.UNKNOWN.toString, mapTypes)
  }

  def this(parameters: Map[String, Any], valueType: String, mapTypes: mutable.HashMap[String, (String, Array[String])], formats: Array[String]) {
    this(parameters, valueType, mapTypes, formats, Set[String]())
  }

  /**
   * A "discovery" entry of true is removed, so Map("discovery" -> true, "x" -> 1) becomes Map("x"
   * -> 1). An entry of false, or no entry at all, leaves the map as given.
   */
  private val _parameters = parameters.getOrElse("discovery", None) match {
    case None => parameters
    case b: Boolean => if (b) parameters - "discovery" else parameters
  }
  private[discovery] def parameters(): Map[String, Any] = _parameters

  /**
   * The converter is built once per instance, with an empty formats array and the supplied
   * dictionary, and every toString call reuses it.
   */
  private val stringConverter = new StringConverter(parameters, Array[String](), dictionary)

  def toString(value: String): ValueResult[String] = stringConverter.getValueResult(value, ValueType.STRING)
}
