/*
 * Static entry points that take a DataFrame and, optionally, options as a java.util.HashMap. The
 * one-argument forms call Profile, InferTypes, RevealNA or Convert directly with an empty options
 * map. The HashMap forms first run the map through convertToMap to get Scala collections, load it
 * into a new Enrich and delegate to it. Through Enrich, inferTypes, convert and profile merge in
 * the default options, while revealNA gets the converted map unchanged.
 */
package com.ibm.spark.ingest

import com.ibm.spark.guide.Guide
import com.ibm.spark.ingest.render.Render
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions

object ExtensionUtils {
  import java.util

  def printProfile( df: DataFrame) : String = {
    Profile.printProfile(df)
  }

  def profile( df: DataFrame) : DataFrame = {
    Profile.profile(df, Map[String,Any]())
  }

  def profile(df: DataFrame, parameters: util.HashMap[String, Any]) : DataFrame = {
    // A HashMap argument always takes the map branch of convertToMap, so the result is a Scala Map
    // and this cast holds.
    val paramMap = ExtensionUtils.convertToMap(parameters).asInstanceOf[Map[String, Any]]
    val enrich = new Enrich(df).options(paramMap)
    enrich.profile
  }

  /**
   * The empty map here gets no defaults merged in, unlike Enrich.inferTypes and the implicit
   * DataFrame extension.
   */
  def inferTypes( df: DataFrame) : DataFrame = {
    InferTypes.execute(df, Map[String,Any]())
  }

  def inferTypes(df: DataFrame, parameters: util.HashMap[String, Any]) : DataFrame = {
    val paramMap = ExtensionUtils.convertToMap(parameters).asInstanceOf[Map[String, Any]]
    val enrich = new Enrich(df).options(paramMap)
    enrich.inferTypes
  }

  def revealNA( df: DataFrame) : DataFrame = {
    RevealNA(df, Map[String,Any]())
  }

  def revealNA(df: DataFrame, parameters: util.HashMap[String, Any]) : DataFrame = {
    val paramMap = ExtensionUtils.convertToMap(parameters).asInstanceOf[Map[String, Any]]
    val enrich = new Enrich(df).options(paramMap)
    enrich.revealNA
  }

  def convert( df: DataFrame) : DataFrame = {
    Convert(df, Map[String,Any]())
  }

  def output( df: DataFrame) : String = {
    Output(df)
  }

  def convert(df: DataFrame , parameters: util.HashMap[String, Any]) : DataFrame = {
    val paramMap = ExtensionUtils.convertToMap(parameters).asInstanceOf[Map[String, Any]]
    val enrich = new Enrich(df).options(paramMap)
    enrich.convert
  }

  def printTypes( df: DataFrame) : String = {
    InferTypes.printTypes(df)
  }

  def showProfile(df: DataFrame) : Unit = {
    ShowProfile.showValueDistribution(df)
    ShowProfile.showTypeDistribution(df)
  }

  def showTypes(df: DataFrame) : Unit = {
    ShowTypes.showDiscoveredTypes(df)
  }

  def render(df: DataFrame, mode: String) : DataFrame = {
    Render(df, mode)
  }

  def guide(topic: String) : String = {
    Guide.asString("python", topic)
  }

  // Turns Java maps and lists into Scala maps, arrays and, for two-element "brackets" entries, pairs.
  private def convertToMap(value : Any, isTuple : Boolean = false ) : Any = {
    value match {
      // Only values under a "brackets" key get here: a two-element list becomes a pair, e.g. ["a",
      // "b"] gives ("a", "b"), and any other length becomes an Array[String].
      case list: util.ArrayList[String] @unchecked if isTuple
      => if (JavaConversions.asScalaBuffer(list).length == 2) (JavaConversions.asScalaBuffer(list)(0), JavaConversions.asScalaBuffer(list)(1))
      else Array[String]() ++ JavaConversions.asScalaBuffer(list)
      // Empty lists and lists whose first element is a String become Array[String]; anything else
      // goes to convertToArray.
      case list: util.ArrayList[String] @unchecked
      => if (list.isEmpty) Array[String]() ++ JavaConversions.asScalaBuffer(list)
         else if (JavaConversions.asScalaBuffer(list)(0).isInstanceOf[String]) Array[String]() ++ JavaConversions.asScalaBuffer(list)
         else convertToArray(value)
      case mp if mp.isInstanceOf[util.HashMap[String,Any]]
      => JavaConversions.mapAsScalaMap(mp.asInstanceOf[util.HashMap[String,Any]]).toMap.map(x => x._1 -> {
        // Nested maps are converted recursively, and the tuple rule applies only to the direct
        // value of a "brackets" key.
        if (x._1 == "brackets") convertToMap(x._2, true) else convertToMap(x._2)
      })
      case _ => value
    }
  }

  /**
   * Nested ArrayLists become nested arrays, and any other element is returned as it is.
   */
  def convertToArray(x: Any) : Any = {
    x match {
      case a if x.isInstanceOf[util.ArrayList[Any]] =>
        JavaConversions.asScalaBuffer(a.asInstanceOf[util.ArrayList[Any]]).map(convertToArray).toArray
      case _ => x
    }
  }
}
