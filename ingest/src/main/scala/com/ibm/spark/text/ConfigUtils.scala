/*
 * Supplies a Hadoop Configuration and FileSystem, returning the assigned field when it is set and
 * otherwise building one from defaults.
 */
package com.ibm.spark.text

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem

object ConfigUtils {

  var config:Configuration = null                     //TODO where to initialize (set) this?
  var fs:FileSystem = null

  def getConfiguration: Configuration = {
    // While config is null, nothing is stored, so each call builds a new Configuration.
    if (config == null) {
      new Configuration()
    } else {
      config
    }
  }

  def getFileSystem: FileSystem = {
    if (fs == null) {
      FileSystem.get(getConfiguration)
    } else {
      fs
    }
  }
}
