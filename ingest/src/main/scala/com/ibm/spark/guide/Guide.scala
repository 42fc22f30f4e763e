/*
 * Looks up a help topic for a language as a classpath text resource, caches its content and either
 * prints it or returns it. The path /guide/<language>/<topic>.txt goes through the resolver, which
 * returns it unchanged. A shared concurrent map is checked first. On a miss, TextGuide reads the
 * resource and stores the text, including the not-found message it returns when reading fails.
 */
package com.ibm.spark.guide

import java.io.{Closeable, InputStream}
import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.annotation.Experimental

import scala.util.Try
import scala.util.control.Exception._

/**
 * Guide aka man pages
 */
@Experimental
object Guide {
  val cache: ConcurrentHashMap[String, String] =
    new ConcurrentHashMap[String, String]()

  def resolver = new GuideResolver

  def renderer = new GuideRenderer

  private def fetchContent(language: String, topic: String): String = {
    //  Try topic as a file
    val file = s"$topic.txt"
    // The whole path is lowercased, so language "EN" and topic "Intro" both resolve to
    // /guide/en/intro.txt.
    val resourcePath = s"/guide/$language/$file".toLowerCase
    val resolvedTopic: String = resolver(resourcePath)
    val cachedContent = cache.get(resolvedTopic)
    if (cachedContent == null) {
      val newContent = new TextGuide().man(resolvedTopic)
      // Two callers may both load the same topic; putIfAbsent keeps the first stored value, but
      // each caller returns its own copy.
      cache.putIfAbsent(resolvedTopic, newContent)
      newContent
    } else {
      cachedContent
    }
  }

  def apply(language: String, topic: String): Unit = renderer(fetchContent(language, topic))
  def asString(language: String, topic: String): String = fetchContent(language, topic)

}

private[guide] class GuideResolver {
  def apply(topic: String): String = topic
}

private[guide] class GuideRenderer {
  def apply(content: String): Unit = println(content)
}

private[guide] abstract class AnyGuide {
  def man(topic: String): String

  def withCloseable[T <: Closeable, R](t: T)(f: T => R): R = {
    // allCatch rethrows whatever f throws, but only after the andFinally block has closed the
    // resource.
    allCatch andFinally {
      t.close()
    } apply {
      f(t)
    }
  }

  def read(is: InputStream): String = withCloseable(is) { stream =>
    scala.io.Source.fromInputStream(stream).mkString
  }
  def recover(topic: String, throwable: Throwable): String = s"The guide for ${topic} not found"
}

private[guide] class TextGuide extends AnyGuide {
  def man(topic: String): String =
    // Any failure, including a resource that cannot be found or read, becomes the not-found text.
    Try(read(getClass.getResourceAsStream(topic))).recover { case e: Throwable => recover(topic, e) }.get
}
