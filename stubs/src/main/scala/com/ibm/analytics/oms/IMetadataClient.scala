// Stand-in for the outside metadata service client library (com.ibm.analytics.oms): the client
// interface and its requests and responses, as the catalog code sends and reads them (not the real
// library; see README).
package com.ibm.analytics.oms

import com.ibm.analytics.oms.instance.{OMInstance, OMInstanceId}
import com.ibm.analytics.oms.model.{OMClassType, OMPackage, OMRepositoryId, OMTraitType, OMTypeId}

import scala.collection.mutable

trait IMetadataClient {
  def listTypes(request: ListTypesRequest): ListTypesResponse

  def registerTypes(request: RegisterTypesRequest): Unit

  def createInstances(request: CreateInstancesRequest): CreateInstancesResponse

  def getInstance(request: GetInstanceByIdRequest): GetInstanceByIdResponse

  def updateInstance(request: UpdateInstanceAttributeRequest): Unit

  def addTrait(request: AddTraitRequest): Unit

  def search(request: SearchRequest): SearchResponse
}

/**
 * Without a target repository a request goes to the service's default repository.
 */
abstract class MetadataRequest {
  private var targetRepository: OMRepositoryId = _

  def setTargetRepository(repositoryId: OMRepositoryId): Unit = targetRepository = repositoryId

  def getTargetRepository: OMRepositoryId = targetRepository
}

class ListTypesRequest(omPackage: OMPackage) extends MetadataRequest {
  def getPackage: OMPackage = omPackage
}

class ListTypesResponse(typeIds: java.util.List[OMTypeId]) {
  def getTypeIds: java.util.List[OMTypeId] = typeIds
}

class RegisterTypesRequest extends MetadataRequest {
  private val types = mutable.ArrayBuffer[OMClassType]()
  private val traits = mutable.ArrayBuffer[OMTraitType]()

  def addTypeToRegister(omType: OMClassType): Unit = types += omType

  def addTraitToRegister(omTrait: OMTraitType): Unit = traits += omTrait

  def getTypesToRegister: Seq[OMClassType] = types.toList

  def getTraitsToRegister: Seq[OMTraitType] = traits.toList
}

class CreateInstancesRequest(instances: Array[OMInstance]) extends MetadataRequest {
  def getInstances: Array[OMInstance] = instances
}

class CreateInstancesResponse(idList: java.util.List[OMInstanceId]) {
  def getIdList: java.util.List[OMInstanceId] = idList
}

class GetInstanceByIdRequest(id: OMInstanceId) extends MetadataRequest {
  def getId: OMInstanceId = id
}

class GetInstanceByIdResponse(instance: OMInstance) {
  def getInstance: OMInstance = instance
}

class UpdateInstanceAttributeRequest(id: OMInstanceId, name: String, value: String) extends MetadataRequest {
  def getId: OMInstanceId = id

  def getName: String = name

  def getValue: String = value
}

class AddTraitRequest extends MetadataRequest {
  private var traitToAdd: OMTypeId = _
  private var objectToUpdate: OMInstanceId = _

  def setTraitToAdd(traitId: OMTypeId): Unit = traitToAdd = traitId

  def getTraitToAdd: OMTypeId = traitToAdd

  def setObjectToUpdate(id: OMInstanceId): Unit = objectToUpdate = id

  def getObjectToUpdate: OMInstanceId = objectToUpdate
}

/**
 * The query form: `<package>_<Type> [where attr="value" [and attr="value"]...] [limit N]`; an
 * instance of the type or of any of its subtypes matches.
 */
class SearchRequest(query: String) extends MetadataRequest {
  def getQuery: String = query
}

class SearchResponse(instances: java.util.List[OMInstance]) {
  type InstanceSetType = java.util.List[OMInstance]

  def getInstances: InstanceSetType = instances
}
