package com.ibm.spark.ingest

import com.ibm.spark.ingest.render.Render
import org.apache.spark.sql.DataFrame

/**
 * Bring these methods onto any DataFrame with import Extensions._.
 */
object Extensions {

  /**
    * Implicit class that extends the functionality of Data Frames.
    *
    * @param dfInput DataFrame, this DataFrame is immutable
    */
  implicit class DataFrameExtensions(dfInput: DataFrame) {

    val debug: Boolean = false

    /**
      * Generates a profile of the input Data Frame, using the default options.
      *
      * @return DataFrame
      */
    def profile: DataFrame = {
      // These methods take only the defaults derived from dfInput. To pass options, use enrich.
      val defaults = DefaultOptionsUtil.getDefaultOptions(dfInput)
      Profile.profile(dfInput, defaults)
    }

    /**
      * Prints profile
      */
    def printProfile: Unit = println(Profile.printProfile(dfInput))

    /**
      * Displays the value and type distributions of the data set.
      */
    def showProfile: Unit = {
      // The value distribution prints first, then the type distribution.
      ShowProfile.showValueDistribution(dfInput)
      ShowProfile.showTypeDistribution(dfInput)
    }

    /**
      * Shows the results of type discovery.
      */
    def showTypes: Unit = ShowTypes.showDiscoveredTypes(dfInput)

    /**
      * Invokes Render function.
      *
      * @return DataFrame
      */
    def render(mode: String): DataFrame = Render(dfInput, mode)

    /**
      * Invokes Enrich function.
      *
      * @return com.ibm.spark.ingest.Enrich
      */
    def enrich: Enrich = new Enrich(dfInput)

    /**
      * Invokes inferTypes function.
      *
      * @return DataFrame
      */
    def inferTypes: DataFrame = {
      val defaults = DefaultOptionsUtil.getDefaultOptions(dfInput)
      InferTypes.execute(dfInput, defaults)
    }

    /**
      * Invokes revealNA function.
      *
      * @return DataFrame
      */
    def revealNA: DataFrame = {
      // Defaults are used here, while Enrich.revealNA passes only the options that were set.
      val defaults = DefaultOptionsUtil.getDefaultOptions(dfInput)
      RevealNA.apply(dfInput, defaults)
    }

    /**
      * Invokes convert function.
      *
      * @return DataFrame, new DataFrame with converted columns
      */
    def convert: DataFrame = {
      val defaults = DefaultOptionsUtil.getDefaultOptions(dfInput)
      Convert(dfInput, defaults)
    }

    /**
      * Invokes output function.
      *
      * @return String
      */
    def output: String = Output(dfInput)

    /**
      * Prints out discovered types.
      */
    def printTypes: Unit = {
      println(InferTypes.printTypes(dfInput))
    }

    /**
      * Returns a dataset name built from the current timestamp.
      *
      * @return String
      */
    def register: String = {
      // This works the same as Enrich.register. Tenths of a second are used, so calls within 100
      // ms get the same name.
      val timestampLong: Long = System.currentTimeMillis / 100
      val timestamp: String = timestampLong.toString

      "dataset" + timestamp
    }

    /**
      * Returns Classification based on data frame.
      *
      * @return com.ibm.spark.ingest.Classification
      */
    def classification: Classification = Classification(dfInput)

  }

}
