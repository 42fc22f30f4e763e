/*
 * Defines the catalog metadata model, which is a base class with three string attributes and three
 * subtypes, and picks a CatalogClient implementation. apply returns a null client when the context
 * is a NullCatalogContext or CatalogFactory gives no proxy. Otherwise it returns an Atlas client
 * that registers types when built and forwards each call to its ClientProxy. The null client does
 * nothing, and returns None or an empty array.
 */
package com.ibm.spark.ingest.catalog

import com.ibm.analytics.oms.model.{OMAttribute, OMBuiltInType, OMClassType, OMPackage, OMPrimitiveType}
import org.apache.spark.sql.{DataFrame, SQLContext}

object CatalogClient {

  val DATA_FRAME_SCHEMA = "dataFrameSchema"
  val SPARK_OPTIONS = "sparkOptions"
  val INGEST_OPERATION = "ingestOperation"

  object MetaType extends scala.Enumeration {
    type MetaType = Value
    val BaseObject, DataSource, DataFrame, Operation = Value
  }

  /**
   * All four class types below live in this one package.
   */
  val omsPackage = new OMPackage("http://1.0/IBM/SPARK", "Ingest")

  val ingestBase = {
    val base = new OMClassType(omsPackage, "BaseObject")
    // Each attribute result is discarded, and each is built with base as its owner.
    new OMAttribute(base, DATA_FRAME_SCHEMA, OMPrimitiveType.STRING, false)
    new OMAttribute(base, SPARK_OPTIONS, OMPrimitiveType.STRING, false)
    new OMAttribute(base, INGEST_OPERATION, OMPrimitiveType.STRING, false)
    base
  }

  val ingestDataSource = {
    val dataSource = new OMClassType(omsPackage, "DataSource")
    // Each subtype takes base as its supertype and also a built-in type, DataSet here and Process
    // for Operation.
    dataSource.setSuperType(ingestBase)
    dataSource.addAdditionalSuperType(OMBuiltInType.DataSet)
    dataSource
  }

  val ingestDataFrame = {
    val dataFrame = new OMClassType(omsPackage, "DataFrame")
    dataFrame.setSuperType(ingestBase)
    dataFrame.addAdditionalSuperType(OMBuiltInType.DataSet)
    dataFrame
  }

  val ingestOperation = {
    val operation = new OMClassType(omsPackage, "Operation")
    operation.setSuperType(ingestBase)
    operation.addAdditionalSuperType(OMBuiltInType.Process)
    operation
  }

  /**
   * The base type comes first, ahead of its three subtypes.
   */
  val ingestTypes =
    Array[OMClassType](ingestBase, ingestDataSource, ingestDataFrame, ingestOperation)

  def apply(catalogContext: CatalogContext): CatalogClient = {
    // This check runs first, so a null context never reaches CatalogFactory.
    if (catalogContext.isInstanceOf[NullCatalogContext]) {
      new NullCatalogClient
    } else {
      // TODO: How do we determine which catalog we are using from spark conf?
      CatalogFactory.getClientProxy() match {
        case Some(x) => new AtlasCatalogClient(x)
        case None => new NullCatalogClient
      }
    }
  }

  sealed trait CatalogClient {

    def create(p: Product): Option[String]

    def update(uuid: String, key: String, value: String): Unit

    def search(query: String): Array[MetaInstance]

    def load(uuid: String, sqlContext: SQLContext): Option[DataFrame]
  }

  /**
    * Represents a connection to Apache Atlas for reading/writing catalog information
    */
  class AtlasCatalogClient(delegator: ClientProxy) extends CatalogClient {

    // Runs in the constructor, so types are registered once for each client, before any other
    // call.
    delegator.registerTypes()

    override def create(p: Product): Option[String] = {
      p match {
        // Dispatches on the entity class, and the delegator's returned string comes back wrapped
        // in Some.
        case p: DataSourceEntity => Some(delegator.createDataSource(p))
        case p: DataFrameEntity => Some(delegator.createDataFrame(p))
      }
    }

    def update(uuid: String, key: String, value: String): Unit =
      delegator.update(uuid, key, value)

    override def search(query: String): Array[MetaInstance] = delegator.search(query)

    override def load(uuid: String, sqlContext: SQLContext): Option[DataFrame] =
      delegator.load(uuid, sqlContext)
  }

  /**
    * Null implementation
    */
  private class NullCatalogClient extends CatalogClient {

    override def create(p: Product): Option[String] = None

    override def update(uuid: String, key: String, value: String): Unit = {}

    /**
     * An empty result here makes Catalog.retrieve return None.
     */
    override def search(query: String): Array[MetaInstance] = {
      Array.empty[MetaInstance]
    }

    override def load(uuid: String, sqlContext: SQLContext) = None
  }

}
