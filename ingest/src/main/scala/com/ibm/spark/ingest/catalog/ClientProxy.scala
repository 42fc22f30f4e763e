/*
 * Wraps an IMetadataClient so that ingest code can register its types, record data sources and
 * data frames, and reload data frames from the metadata catalog. Every outgoing request first
 * passes through setTargetRepository, and every hand-built instance id through setRepositoryId, so
 * that all calls aim at the optional repo. createDataSource and createDataFrame share one flow:
 * look the entity up by name, and only if it is absent create it, attach its tags plus the tags
 * inherited from its parents, and record the operation that produced it. load works the other way,
 * rebuilding a reader from the options and schema stored on an instance.
 */
package com.ibm.spark.ingest.catalog

import com.ibm.analytics.oms._
import com.ibm.analytics.oms.instance._
import com.ibm.analytics.oms.model._
import com.ibm.spark.ingest.catalog.CatalogClient.MetaType.MetaType
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.json4s.DefaultFormats
import org.json4s.JsonAST.JString

import scala.collection.JavaConverters._

private[catalog] case class ClientProxy(repo: Option[OMRepositoryId], client: IMetadataClient) {

  import CatalogClient._
  import CatalogImplicits._

  /**
   * When repo is None the request is left untouched, so calls go wherever the client targets by
   * default.
   */
  def setTargetRepository(request: MetadataRequest): Unit = {
    repo match {
      case Some(x) => request.setTargetRepository(x)
      case _ =>
    }
  }

  def setRepositoryId(omInstanceId: OMInstanceId): Unit = {
    repo match {
      case Some(x) => omInstanceId.setRepositoryId(x)
      case _ =>
    }
  }

  /**
   * A null type-id list from the client becomes an empty array, so callers can test membership
   * without a null check.
   */
  def listTypes(): Array[_ >: OMTypeId <: Object] = {
    val listTypesRequest: ListTypesRequest = new ListTypesRequest(omsPackage)
    setTargetRepository(listTypesRequest)

    val listTypesResponse: ListTypesResponse = client.listTypes(listTypesRequest)
    if (listTypesResponse.getTypeIds != null) {
      listTypesResponse.getTypeIds.toArray
    } else {
      Array.empty[OMTypeId]
    }
  }

  /**
   * Compares type ids against those already in the repository and sends one request holding only
   * the missing ones; if all are present, no register call is made.
   */
  def registerTypes(): Unit = {
    val registeredTypes = listTypes()
    val typesToRegister: Array[OMClassType] = ingestTypes.filter(x => !registeredTypes.contains(x.getTypeId))

    if (typesToRegister.nonEmpty) {
      val registerRequest: RegisterTypesRequest = new RegisterTypesRequest
      setTargetRepository(registerRequest)
      for (_type <- typesToRegister) {
        registerRequest.addTypeToRegister(_type)
      }

      client.registerTypes(registerRequest)
    }
  }

  /**
   * Lookup is by name alone, so a second call with the same name returns the first id and does not
   * update description, attributes or tags.
   */
  def createDataSource(e: DataSourceEntity): String = {
    findByName(CatalogClient.MetaType.DataSource, e.name) match {
      case Some(x) =>
        x.getId
      case None =>
        val omInstanceId: OMInstanceId = createInstance(CatalogClient.MetaType.DataSource, e.name, e.description, e.attributes)
        ensureTags(omInstanceId, combineTags(e.tags, e.superTypes))
        setOperation(omInstanceId, e)

        omInstanceId.getId
    }
  }

  def createDataFrame(e: DataFrameEntity): String = {
    findByName(CatalogClient.MetaType.DataFrame, e.name) match {
      case Some(x) =>
        x.getId
      case None =>
        val omInstanceId: OMInstanceId = createInstance(CatalogClient.MetaType.DataFrame, e.name, e.description, e.attributes)
        ensureTags(omInstanceId, combineTags(e.tags, e.superTypes))
        setOperation(omInstanceId, e)

        omInstanceId.getId
    }
  }

  /**
   * The operation is recorded only when the INGEST_OPERATION attribute holds a String; a missing
   * key yields None and nothing is created. For operation "join" with superTypes b and a, and a
   * new id c, the ids sort to a,b,c and the name becomes join(a,b,c).
   */
  private def setOperation(omInstanceId: OMInstanceId, entity: DataSetEntity): Unit = {
    entity.attributes.getOrElse(INGEST_OPERATION, None) match {
      case x: String =>
        val operation: OMInstance = new OMInstance
        operation.setType(ingestOperation)
        val ids = (entity.superTypes ++ Array[String](omInstanceId.getId)).sorted
        operation.set("name", x + "(" + ids.mkString(",") + ")" )

        // Each parent id is fetched so that its type id can be set on the reference, which needs
        // one getInstance call per parent.
        operation.addReferredInstances("inputs", entity.superTypes.map(x => {
          val superId = new OMInstanceId
          superId.setId(x)
          setRepositoryId(superId)

          val getInstanceByIdRequest: GetInstanceByIdRequest = new GetInstanceByIdRequest(superId)
          setTargetRepository(getInstanceByIdRequest)

          val getInstanceByIdResponse: GetInstanceByIdResponse = client.getInstance(getInstanceByIdRequest)
          val inputId: OMInstanceId = getInstanceByIdResponse.getInstance.getOmInstanceId
          inputId.setTypeId(getInstanceByIdResponse.getInstance.getType.getTypeId)

          inputId
        }).toSeq.asJava)

        // The new entity is the single output, so the parents link to it through this operation
        // instance.
        operation.addReferredInstance("outputs", omInstanceId)

        val createInstancesRequest = new CreateInstancesRequest(Array[OMInstance](operation))
        setTargetRepository(createInstancesRequest)

        client.createInstances(createInstancesRequest)
      case None =>
    }
  }

  /**
   * Null attribute values are skipped rather than stored, and description is set only when it is
   * not null. The id comes from the first entry of the response, which matches the single instance
   * sent.
   */
  def createInstance(metaType: MetaType, name: String, description: String, attributes: Map[String, Any]): OMInstanceId = {
    val instance: OMInstance = new OMInstance
    val _type: OMClassType = metaType match {
      case CatalogClient.MetaType.DataSource => ingestDataSource
      case CatalogClient.MetaType.DataFrame => ingestDataFrame
      case CatalogClient.MetaType.Operation => ingestOperation
    }
    instance.setType(_type)
    instance.set("name", name)
    if (description != null) {
      instance.set("description", description)
    }
    attributes.foreach {
      case (k, v) if v != null => instance.set(k, v)
      case _ =>
    }

    val createInstancesRequest: CreateInstancesRequest = new CreateInstancesRequest(Array[OMInstance](instance))
    setTargetRepository(createInstancesRequest)

    val createInstancesResponse: CreateInstancesResponse = client.createInstances(createInstancesRequest)
    createInstancesResponse.getIdList.get(0)
  }

  /**
   * Builds a query such as p_DataSource where name="sales" from the package name and the meta
   * type. The name is inserted as given, and when several instances match only the first is used.
   */
  private def findByName(metaType: MetaType, name: String): Option[OMInstanceId] = {
    val query = omsPackage.getName + "_" + metaType.toString + " where name=\"" + name + "\""
    val searchRequest: SearchRequest = new SearchRequest(query)
    setTargetRepository(searchRequest)

    val searchResponse: SearchResponse = client.search(searchRequest)
    val instances: SearchResponse#InstanceSetType = searchResponse.getInstances
    if ((instances != null) && !instances.isEmpty) {
      Some(instances.get(0).getOmInstanceId)
    } else None
  }

  /**
   * Each result is converted to a MetaInstance through the implicit conversion in
   * CatalogImplicits; a null or empty result gives an empty array.
   */
  def search(query: String): Array[MetaInstance] = {
    val searchRequest: SearchRequest = new SearchRequest(query)
    setTargetRepository(searchRequest)

    val searchResponse: SearchResponse = client.search(searchRequest)
    val instances: SearchResponse#InstanceSetType = searchResponse.getInstances

    if ((instances != null) && !instances.isEmpty) {
      instances.asScala.map(_.omInstance2metaInstance).toArray
    } else Array.empty[MetaInstance]
  }

  /**
   * The result is always Some when this method returns; a failure while fetching or parsing is
   * thrown to the caller.
   */
  def load(uuid: String, sqlContext: SQLContext): Option[DataFrame] = {
    val omInstanceId: OMInstanceId = new OMInstanceId
    omInstanceId.setId(uuid)
    setRepositoryId(omInstanceId)

    val getInstanceByIdRequest: GetInstanceByIdRequest = new GetInstanceByIdRequest(omInstanceId)
    setTargetRepository(getInstanceByIdRequest)

    val getInstanceByIdResponse = client.getInstance(getInstanceByIdRequest)

    val instance = getInstanceByIdResponse.getInstance
    val sparkOptions = instance.get(SPARK_OPTIONS).asInstanceOf[String]
    val dataFrameSchema = instance.get(DATA_FRAME_SCHEMA).asInstanceOf[String]

    import org.json4s.jackson.JsonMethods._

    val parsedOptions = parse(sparkOptions)
    // The stored options JSON holds the reader format under __packageName and an optional path
    // under __path.
    val packageName = (parsedOptions \ "__packageName").asInstanceOf[JString].values
    val path = parsedOptions \ "__path"

    var dfr = sqlContext.read.format(packageName)

    implicit val formats = DefaultFormats
    // Every entry, including __packageName and __path, is passed to the reader as a string option.
    val extracted = parsedOptions.extract[Map[String, String]]
    for (i <- extracted) {
      dfr = dfr.option(i._1, i._2)
    }

    // The path is used only when __path is a JSON string; otherwise load is called without a path.
    val dataFrame = path match {
      case JString(x) => dfr.load(x)
      case _ => dfr.load
    }

    Some(dataFrame.json2schema(dataFrameSchema, sqlContext))
  }

  /**
   * Before it attaches anything, it registers any tag whose trait type is not yet in the
   * repository, because only registered traits can be added. It lists the types afresh on every
   * call.
   */
  private def ensureTags(omInstanceId: OMInstanceId, tags: Array[String]) {
    val omsTags: Array[OMTraitType] = tags.map(new OMTraitType(omsPackage, _))

    val registeredTypes = listTypes()
    val tagsToRegister = omsTags.filter(x => !registeredTypes.contains(x.getTypeId))

    if (tagsToRegister.nonEmpty) {
      val registerTypesRequest: RegisterTypesRequest = new RegisterTypesRequest
      setTargetRepository(registerTypesRequest)
      for (_type <- tagsToRegister) {
        registerTypesRequest.addTraitToRegister(_type)
      }

      client.registerTypes(registerTypesRequest)
    }

    for (tag <- omsTags) {
      val addTraitRequest: AddTraitRequest = new AddTraitRequest
      setTargetRepository(addTraitRequest)
      addTraitRequest.setTraitToAdd(tag.getTraitId)
      addTraitRequest.setObjectToUpdate(omInstanceId)

      client.addTrait(addTraitRequest)
    }
  }

  /**
   * Merges the traits of all parent instances into one list without duplicates, at the cost of one
   * getInstance call per parent.
   */
  private def getParentTags(superTypes: Array[String]): Array[String] = {
    superTypes.map(x => {
      val omInstanceId: OMInstanceId = new OMInstanceId
      omInstanceId.setId(x)
      setRepositoryId(omInstanceId)

      val getInstanceByIdRequest: GetInstanceByIdRequest = new GetInstanceByIdRequest(omInstanceId)
      setTargetRepository(getInstanceByIdRequest)

      val getInstanceByIdResponse = client.getInstance(getInstanceByIdRequest)
      getInstanceByIdResponse.getInstance.getTraits.asScala.toSet
    }).flatten.distinct
  }

  /**
   * The entity's own tags come first and the inherited ones follow, with duplicates dropped.
   */
  private def combineTags(tags: Array[String], parents: Array[String]): Array[String] = {
     (tags ++ getParentTags(parents)).distinct
  }

  /**
   * Only the id is set on the instance id here, with no repository id, while the request itself is
   * still aimed at repo.
   */
  def update(uuid: String, key: String, value: String): Unit = {
    val omInstanceId: OMInstanceId = new OMInstanceId
    omInstanceId.setId(uuid)

    val updateInstanceAttributeRequest = new UpdateInstanceAttributeRequest(omInstanceId, key, value)
    setTargetRepository(updateInstanceAttributeRequest)

    client.updateInstance(updateInstanceAttributeRequest)
  }
}
