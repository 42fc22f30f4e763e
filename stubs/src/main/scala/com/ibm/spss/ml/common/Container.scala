// Stand-in for the SPSS machine-learning container API (model containers and their named entries),
// holding only what DescriptivesProfiler calls (not the real library; see README).
package com.ibm.spss.ml.common

/** A named piece of a model container, e.g. the statistics XML of a descriptives run. */
class ContainerEntry(val name: String, val stringContent: String)

/** A model container: a set of named entries. */
class Container(entries: Seq[ContainerEntry]) {
  def containerEntriesNames: Seq[String] = entries.map(_.name)

  def containerEntry(name: String): Option[ContainerEntry] = entries.find(_.name == name)
}

/** Keeps the containers an estimator exported, by the estimator's uid. */
class ContainerManager {
  private val containers = scala.collection.mutable.Map[String, Seq[Container]]()

  def exportContainers(uid: String, exported: Seq[Container]): Unit = synchronized {
    containers.put(uid, containers.getOrElse(uid, Seq()) ++ exported)
  }

  def importContainers(uid: String): Option[Seq[Container]] = synchronized {
    containers.get(uid)
  }
}
