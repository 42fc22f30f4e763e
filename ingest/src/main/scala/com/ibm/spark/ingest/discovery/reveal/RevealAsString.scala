/*
 * Classifies string cells for reveal: a null is a true null, a string starting with
 * PrimitiveUDF.MARKER is invalid, and any other string is valid. The object overrides three
 * RevealAny hooks. accumulate adds per-row counts to an accumulator. getFilterFunction returns row
 * predicates that need at least n matches among the selected columns. decorate rewrites marked
 * strings for output. The filters and decorators are Serializable function objects, so Spark can
 * ship them to executors inside map closures.
 */
package com.ibm.spark.ingest.discovery.reveal

import com.ibm.spark.ingest.discovery.PrimitiveUDF
import com.ibm.spark.ingest.discovery.reveal.RevealFilterType.RevealFilterType
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}

private[discovery] object RevealAsString extends RevealAny {

  def apply(df: DataFrame, rs: RevealSpec): DataFrame = reveal(df, rs)

  /**
   * Counts each selected column once per row, by the filters' rules: a null is a true null, a
   * marker-prefixed string is invalid, any other string is valid (other values count nowhere).
   */
  override def accumulate(n: Int, r: Row, selected: Array[Int], revealed: Set[Int], a: RevealAccumulatorV2): Unit = {
    // The array spans the whole row so positions line up with column indexes; unselected columns
    // keep an empty RevealStats. For example, with row length 4 and selected [1,3], only entries 1
    // and 3 get counts.
    val stats = Array.fill[RevealStats](r.length)(RevealStats())
    selected.foreach(i => stats(i) = r(i) match {
      case null => RevealStats(trueNullCount = 1L)
      case s: String if s.startsWith(PrimitiveUDF.MARKER) => RevealStats(invalidCount = 1L)
      case s: String => RevealStats(validCount = 1L)
      case _ => RevealStats()
    })
    a.add(new RevealCounter(stats))
  }

  override def decorate(rdd: RDD[Row], rs: RevealSpec): RDD[Row] = {
    val decorator =
      // With brackets, the marker prefix is replaced by the brackets; otherwise it is just
      // removed. For example, a marked "abc" with brackets ("[","]") becomes "[abc]", and without
      // brackets it becomes "abc".
      if (rs.hasBrackets()) DecorateString() else StripString() 

    rs.suppressBrackets match {
      case false => rdd.map(r => Row(r.toSeq.map(v => decorator(rs.brackets, v)) : _*))
      // With suppression on, rows pass through unchanged, so marker prefixes stay in the output
      // strings.
      case true => rdd  // no need to map
    }
  }

  override def getFilterFunction(filter: RevealFilterType): (Int, Row, Array[Int], Set[Int]) => Boolean = {
    filter match {
      case RevealFilterType.VALID => AtLeastNValids()
      case RevealFilterType.INVALID => AtLeastNInvalids()
      case RevealFilterType.NULL => AtLeastNTrueNulls()
      // Any filter type other than VALID, INVALID or NULL falls back to AtLeastNNulls, which
      // counts true nulls and invalid strings together.
      case _ => AtLeastNNulls()
    }
  }

  private object AtLeastNTrueNulls extends Serializable {
    def apply() = new AtLeastNTrueNulls
  }
  private  class AtLeastNTrueNulls extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numTrueNulls = 0
      var i = 0
      // The loop stops as soon as n matches are found. An n of zero or less returns true without
      // reading any column.
      while (i < selected.length && numTrueNulls < n) {
        if (isTrueNull(r(selected(i))))
          numTrueNulls = numTrueNulls + 1
        i = i + 1
      }
      numTrueNulls >= n
    }

    private def isTrueNull(v: Any): Boolean = {
      v match {
        case null => true
        case _ => false
      }
    }
  }

  private object AtLeastNInvalids extends Serializable {
    def apply() = new AtLeastNInvalids
  }
  private  class AtLeastNInvalids  extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numInvalids = 0
      var i = 0
      while (i < selected.length && numInvalids < n) {
        if (isInvalid(r(selected(i))))
          numInvalids = numInvalids + 1
        i = i + 1
      }
      numInvalids >= n
    }

    /**
     * A null never passes isInstanceOf[String], so null cells are not invalid here; only marked
     * strings count.
     */
    private def isInvalid(v: Any): Boolean = {
      v match {
        case s if s.isInstanceOf[String] =>
          val sv = s.asInstanceOf[String]
          sv != null && sv.startsWith(PrimitiveUDF.MARKER)
        case _ => false
      }
    }
  }

  private object AtLeastNValids extends Serializable {
    def apply() = new AtLeastNValids
  }
  private class AtLeastNValids extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numValids = 0
      var i = 0
      while (i < selected.length && numValids < n) {
        if (isValid(r(selected(i))))
          numValids = numValids + 1
        i = i + 1
      }
      numValids >= n
    }

    /**
     * Null and non-string values such as numbers never count as valid.
     */
    private def isValid(v: Any): Boolean = {
      v match {
        case s if s.isInstanceOf[String] =>
          val sv = s.asInstanceOf[String]
          sv != null && !sv.startsWith(PrimitiveUDF.MARKER)
        case _ => false
      }
    }
  }

  private object AtLeastNNulls extends Serializable {
    def apply() = new AtLeastNNulls
  }
  private class AtLeastNNulls  extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numNulls = 0
      var i = 0
      while (i < selected.length && numNulls < n) {
        if (isNull(r(selected(i))))
          numNulls = numNulls + 1
        i = i + 1
      }
      numNulls >= n
    }

    /**
     * Null is matched first because it never passes isInstanceOf[String]. For example, the cells
     * [null, a marked string, "x"] with n=2 give true.
     */
    private def isNull(v: Any): Boolean = {
      v match {
        case null => true
        case s if s.isInstanceOf[String] =>
          val sv = s.asInstanceOf[String]
          sv == null || sv.startsWith(PrimitiveUDF.MARKER)
        case _ => false
      }
    }
  }

  private object StripString extends Serializable { def apply() = new StripString }
  private class StripString extends (((String, String), Any) => Any) with Serializable {
    def apply(b: (String,String), s: Any): Any = {
      s match {
        // Only the MARKER_LENGTH prefix is cut; non-string values and unmarked strings are
        // returned as they are.
        case x if x.isInstanceOf[String] && x.asInstanceOf[String].startsWith(PrimitiveUDF.MARKER) =>
          x.asInstanceOf[String].substring(PrimitiveUDF.MARKER_LENGTH)
        case _ => s
      }
    }
  }

  private object DecorateString extends Serializable { def apply() = new DecorateString }
  private class DecorateString extends (((String, String), Any) => Any) with Serializable {
    def apply(b: (String,String), s: Any): Any = {
      s match {
        case x if x.isInstanceOf[String] => withBrackets(b, x.asInstanceOf[String])
        case _ => s
      }
    }

    private def withBrackets(b: (String, String), s: String): String = {
      if (s.startsWith(PrimitiveUDF.MARKER)) {
        // The Option wrapping makes a null bracket side act as empty, so brackets ("[", null)
        // around a marked "abc" give "[abc".
        Option(b._1).getOrElse("") + s.substring(PrimitiveUDF.MARKER_LENGTH) + Option(b._2).getOrElse("")
      } else {
        s
      }
    }
  }
}
