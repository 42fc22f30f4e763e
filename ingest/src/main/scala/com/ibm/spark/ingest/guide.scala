package com.ibm.spark.ingest

import com.ibm.spark.guide.{Guide => GuideR}

/**
 * Guide class intended to provide entry points for help and tutorials
 */
object guide {
  def apply(): Unit = GuideR("scala", "guide")
  /**
   * A single argument is taken as the topic, not the language.
   */
  def apply(topic: String) = GuideR("scala", topic)
  def apply(language: String, topic: String = "guide") = GuideR(language, topic)
}
