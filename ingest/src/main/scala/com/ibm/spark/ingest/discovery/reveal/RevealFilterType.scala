/*
 * Lists the reveal filter choices, and find looks one up by its exact, case-sensitive display
 * name, giving None when nothing matches.
 */
package com.ibm.spark.ingest.discovery.reveal

private[discovery] object RevealFilterType extends Enumeration {

  val NONE = Value(0, "None")
  val VALID = Value(1, "Valid")
  val INVALID = Value(2, "Invalid")
  val NULL = Value(3, "Null")

  type RevealFilterType = Value

  def find(v: String): Option[RevealFilterType] = {
    values.find(_.toString == v)
  }

}
