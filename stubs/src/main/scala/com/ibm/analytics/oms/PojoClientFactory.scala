// Stand-in for the outside metadata service client library (com.ibm.analytics.oms): the embedded
// client factory, whose clients talk to in-memory repositories of this JVM (not the real library;
// see README).
package com.ibm.analytics.oms

import com.ibm.analytics.oms.client.{OmClientFactory, SessionOptions}
import com.ibm.analytics.oms.model.OMRepositoryId

import scala.collection.JavaConverters._
import scala.collection.mutable

class PojoClientFactory extends OmClientFactory {
  override def createClient(sessionOptions: SessionOptions): IMetadataClient =
    new PojoMetadataClient(sessionOptions)
}

/**
 * One repository per target repository uri (requests without a target share a default one), kept
 * for the life of the JVM so every client sees what the others stored.
 */
private[oms] object EmbeddedRepositories {
  private val repositories = mutable.Map[String, InMemoryRepository]()

  def apply(repositoryId: OMRepositoryId): InMemoryRepository = synchronized {
    val key = Option(repositoryId).flatMap(x => Option(x.getUri)).map(_.toString).getOrElse("")
    repositories.getOrElseUpdate(key, new InMemoryRepository(repositoryId))
  }
}

private[oms] class PojoMetadataClient(sessionOptions: SessionOptions) extends IMetadataClient {

  private def repository(request: MetadataRequest) = EmbeddedRepositories(request.getTargetRepository)

  override def listTypes(request: ListTypesRequest): ListTypesResponse =
    new ListTypesResponse(repository(request).listTypes(request.getPackage).asJava)

  override def registerTypes(request: RegisterTypesRequest): Unit =
    repository(request).registerTypes(request.getTypesToRegister, request.getTraitsToRegister)

  override def createInstances(request: CreateInstancesRequest): CreateInstancesResponse =
    new CreateInstancesResponse(repository(request).createInstances(request.getInstances.toSeq).asJava)

  override def getInstance(request: GetInstanceByIdRequest): GetInstanceByIdResponse =
    new GetInstanceByIdResponse(repository(request).getInstance(request.getId))

  override def updateInstance(request: UpdateInstanceAttributeRequest): Unit =
    repository(request).updateAttribute(request.getId, request.getName, request.getValue)

  override def addTrait(request: AddTraitRequest): Unit =
    repository(request).addTrait(request.getObjectToUpdate, request.getTraitToAdd)

  override def search(request: SearchRequest): SearchResponse =
    new SearchResponse(repository(request).search(request.getQuery).asJava)
}
