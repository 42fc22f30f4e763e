// Stand-in for the outside metadata service client library (com.ibm.analytics.oms.client): picks
// the client factory named by the oms.properties resource (not the real library; see README).
package com.ibm.analytics.oms.client

import java.util.Properties

import com.ibm.analytics.oms.{IMetadataClient, PojoClientFactory}

class SessionOptions {
  private var omsUser: String = _

  def setOmsUser(user: String): Unit = omsUser = user

  def getOmsUser: String = omsUser
}

trait OmClientFactory {
  def createClient(sessionOptions: SessionOptions): IMetadataClient
}

/**
 * Factory of clients of a remote service. The stand-in has no remote service, so it never creates
 * one; the type exists for callers that tell factories apart.
 */
abstract class RestClientFactory extends OmClientFactory

object OmClientFactoryFactory {

  val PROPERTIES = "oms.properties"
  val FACTORY_TYPE = "oms.client.factory"
  val EMBEDDED = "embedded"

  /**
   * The factory named by the "oms.client.factory" property of oms.properties: "embedded" gives
   * the in-memory one. Without that resource, or for any other value (this stand-in has no remote
   * client), the answer is null.
   */
  def createFactory(): OmClientFactory = {
    val properties = new Properties
    val in = getClass.getClassLoader.getResourceAsStream(PROPERTIES)
    if (in != null) {
      try properties.load(in) finally in.close()
    }
    properties.getProperty(FACTORY_TYPE, "").trim match {
      case EMBEDDED => new PojoClientFactory
      case _ => null
    }
  }
}
