package com.ibm.spark

import org.apache.commons.io.IOUtils

import scala.language.reflectiveCalls

package object ingest {
  /**
   * Provides a safe way to work with Closeable-like resources.
   *
   * @param resource The resource to provide to a function
   * @param code The function expecting a resource
   * @tparam T The type of the resource, must have a close() method
   * @tparam R The return type from the work using the resource
   * @return The result of the work using the resource
   */
  def using[T <: { def close(): Unit }, R](resource: T)(code: T => R): R = {
    try {
      code(resource)
    } finally {
      // Close errors are swallowed, so an exception from code still surfaces.
      resource match {
        case closeable: java.io.Closeable => IOUtils.closeQuietly(closeable)
        case null =>
        case other => try other.close() catch { case _: Exception => }
      }
    }
  }

  def normalize(v: Any): Any = {
    // Null stays null instead of becoming the string "null".
    if (v == null) v else v.toString
  }
}
