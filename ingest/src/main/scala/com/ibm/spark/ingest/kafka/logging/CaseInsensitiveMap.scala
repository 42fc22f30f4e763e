package com.ibm.spark.ingest.kafka.logging

/**
  * A map of parameters whose keys are looked up regardless of case ("Regex" finds "regex"). Keys
  * are kept in lower case.
  */
class CaseInsensitiveMap(map: Map[String, String]) extends Map[String, String] with Serializable {

  private val baseMap = map.map { case (k, v) => (k.toLowerCase, v) }

  override def get(k: String): Option[String] = baseMap.get(k.toLowerCase)

  override def +[B1 >: String](kv: (String, B1)): Map[String, B1] = baseMap + kv.copy(_1 = kv._1.toLowerCase)

  override def iterator: Iterator[(String, String)] = baseMap.iterator

  override def -(key: String): Map[String, String] = new CaseInsensitiveMap(baseMap - key.toLowerCase)
}
