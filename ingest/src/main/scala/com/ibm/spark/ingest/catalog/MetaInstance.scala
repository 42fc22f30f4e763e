package com.ibm.spark.ingest.catalog

import com.ibm.analytics.oms.instance.OMInstance

import scala.collection.JavaConverters._

/**
 * A catalog entry found by a search: its id (guid), its type name, its attribute values and its tags.
 */
case class MetaInstance(guid: String, typeName: String, attributes: Map[String, Any], tags: Seq[String])

object MetaInstance {

  def apply(omInstance: OMInstance): MetaInstance = {
    MetaInstance(omInstance.getOmInstanceId.getId, omInstance.getType.getName, omInstance.getAttributes,
      omInstance.getTraits.asScala.toList)
  }
}
