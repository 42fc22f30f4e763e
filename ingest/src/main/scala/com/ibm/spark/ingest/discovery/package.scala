package com.ibm.spark.ingest

package object discovery {
  /**
   * Lets the classes of this package name the enumeration's value type as plain ValueType. The
   * full path keeps the alias apart from the object's own name when read back from class files.
   */
  type ValueType = _root_.com.ibm.spark.ingest.discovery.ValueType.Value
}
