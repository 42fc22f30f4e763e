/*
 * Creates a ClientProxy only when oms.properties is on the classpath, and the session user is the
 * JVM's user.name. An embedded factory gets an Atlas repository id with a fixed URI, and a REST
 * factory gets none. Any other factory kind, or no properties resource, yields None.
 */
package com.ibm.spark.ingest.catalog

import java.net.URI

import com.ibm.analytics.oms.PojoClientFactory
import com.ibm.analytics.oms.client.{OmClientFactoryFactory, RestClientFactory, SessionOptions}
import com.ibm.analytics.oms.model.{OMRepositoryId, OMRepositoryType}

object CatalogFactory {

  def getClientProxy(): Option[ClientProxy] = {
    if (isAvailable()) {
      val factory = OmClientFactoryFactory.createFactory()
      val sessionOptions = new SessionOptions
      sessionOptions.setOmsUser(System.getProperty("user.name"))
      factory match {
        case _: PojoClientFactory => {
          // Only embedded client requires repository parameter
          val repo = new OMRepositoryId
          repo.setType(OMRepositoryType.ATLAS)
          repo.setUri(new URI("atlas:http://localhost:21000"))
          Some(new ClientProxy(Some(repo), factory.createClient(sessionOptions)))
        }
        case _: RestClientFactory => Some(new ClientProxy(None, factory.createClient(sessionOptions)))
        // A None here makes CatalogClient fall back to the null client.
        case _ => None
      }
    } else {
      None
    }
  }

  // The catalog is available when an oms.properties resource is on the classpath
  def isAvailable(): Boolean =
    // Returns true when the class loader finds at least one such resource.
    getClass.getClassLoader.getResources("oms.properties").hasMoreElements

}
