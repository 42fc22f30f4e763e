package com.ibm.spark.ingest

import com.ibm.spark.ingest.render.Render

import org.apache.spark.sql.DataFrame

/**
 * Option keys for Enrich. Other keys such as "valueDistributions", "typeDistributions", "name" and
 * "tags" are read as plain strings.
 */
object EnrichOptions {
  val COLUMNS: String = "columns"

  val USE_INFERRED_TYPE: String = "useInferredType"

  val EXTRACT_FIELDS: String = "extractFields"
  val SEMANTIC_TYPES: String = "semanticTypes"
  val PRIMITIVE_TYPES: String =  "primitiveTypes"
}

/**
  * Class that used to enrich a DataFrame based on the data it contains.
  *
  * @param dfInput DataFrame, this DataFrame is immutable
  */
class Enrich(dfInput: DataFrame) {

  /**
   * Options build up across calls and are copied with toMap when a result method runs. A later
   * value for the same key replaces the earlier one.
   */
  private var extraOptions = new scala.collection.mutable.HashMap[String, Any]

  /**
    * Adds an input options for enrich.
    *
    * @param key   String, key to identify the option
    * @param value Any, value used for the key option
    * @return com.ibm.spark.ingest.Enrich
    */
  def option(key: String, value: Any): Enrich = {
    // Returns this so calls can chain, e.g. enrich.option("a", 1).option("b", 2).
    this.extraOptions += (key -> value)
    this
  }

  /**
    * Adds an input options for enrich.
    *
    * @param params Map[String, Any]
    * @return com.ibm.spark.ingest.Enrich
    */
  def options(params: Map[String, Any]): Enrich = {
    // Keys in params replace any values already set under the same key.
    this.extraOptions ++= params
    this
  }

  /**
    * Invokes inferTypes function.
    *
    * @return DataFrame
    */
  def inferTypes: DataFrame = {
    // Defaults are derived from dfInput. The user options are merged over them, so user values
    // decide.
    val options = DefaultOptionsUtil.mergeDefaultOptions(dfInput, this.extraOptions.toMap)
    InferTypes.execute(dfInput, options)
  }

  /**
   * Only the user options are passed here, with no defaults merged in, unlike inferTypes, convert
   * and profile.
   */
  def revealNA: DataFrame = RevealNA.apply(dfInput, this.extraOptions.toMap)

  /**
    * Invokes convert function.
    *
    * @return DataFrame, new DataFrame with converted columns
    */
  def convert: DataFrame = {
    val options = DefaultOptionsUtil.mergeDefaultOptions(dfInput, this.extraOptions.toMap)
    Convert(dfInput, options)
  }

  /**
    * Invokes output function.
    *
    * @return String
    */
  def output: String = Output(dfInput)

  /**
    * Invokes profile function.
    *
    * @return DataFrame
    */
  def profile: DataFrame = {
    val options = DefaultOptionsUtil.mergeDefaultOptions(dfInput, this.extraOptions.toMap)
    Profile.profile(dfInput, options)
  }

  /**
    * Returns a dataset name built from the current timestamp.
    *
    * @return String
    */
  def register: String = {
    val inputOptions = this.extraOptions.toMap
    // Dividing by 100 gives tenths of a second, e.g. 123456 ms gives "dataset1234". Calls within
    // the same 100 ms return the same name.
    val timestampLong: Long = System.currentTimeMillis / 100
    val timestamp: String = timestampLong.toString

    val name = inputOptions.getOrElse("name", "dataset" + timestamp)
    val tags = inputOptions.getOrElse("tags", "")
    "dataset" + timestamp
  }

  /**
    * Displays the value and/or type distributions of the data set,
    * as selected by the "valueDistributions" and "typeDistributions" options.
    */
  def showProfile: Unit = {
    val options = this.extraOptions.toMap
    // A missing key means false. A value set to something other than a Boolean fails the cast.
    val valueDistribOption: Boolean = options.getOrElse("valueDistributions", false).asInstanceOf[Boolean]
    val typeDistribOption: Boolean = options.getOrElse("typeDistributions", false).asInstanceOf[Boolean]
    // The two flags are independent. The value distribution prints first, and with neither flag
    // set nothing is shown.
    if(valueDistribOption) { // valueDistributions = true
      ShowProfile.showValueDistribution(dfInput)
    }
    if(typeDistribOption) { // typeDistributions = true
      ShowProfile.showTypeDistribution(dfInput)
    }
  }

  /**
    * Displays discovered types in profile.
    */
  def showTypes: Unit = {
    ShowTypes.showDiscoveredTypes(dfInput)
  }

  /**
    * Invokes render function.
    *
    * @return DataFrame
    */
  def render(mode: String): DataFrame = Render(dfInput, mode)
}
