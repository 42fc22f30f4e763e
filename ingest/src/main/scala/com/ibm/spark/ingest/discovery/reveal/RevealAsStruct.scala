package com.ibm.spark.ingest.discovery.reveal

import com.ibm.spark.ingest.discovery.reveal.RevealFilterType.RevealFilterType
import org.apache.spark.sql.types.{BooleanType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

private[discovery] object RevealAsStruct extends RevealAny {

  def apply(df: DataFrame, rs: RevealSpec): DataFrame = reveal(df, rs)

  /**
   * Counts each selected column once per row, by the filters' rules: a null (or a revealed struct
   * flagged without a value) is a true null, a revealed struct flagged with a value is invalid, any
   * other value is valid.
   */
  override def accumulate(n: Int, r: Row, selected: Array[Int], revealed: Set[Int], a: RevealAccumulatorV2): Unit = {
    val stats = Array.fill[RevealStats](r.length)(RevealStats())
    selected.foreach(i => stats(i) = r(i) match {
      case null => RevealStats(trueNullCount = 1L)
      case row: Row if revealed.contains(i) && row.getBoolean(1) =>
        if (row.get(0) != null) RevealStats(invalidCount = 1L) else RevealStats(trueNullCount = 1L)
      case _ => RevealStats(validCount = 1L)
    })
    a.add(new RevealCounter(stats))
  }

  /**
   * The filters read the value at index 0 and the revealed flag at index 1, so field order
   * matters.
   */
  private val REVEALED: StructType = StructType(Seq(
    StructField("value", StringType, nullable = true),
    StructField("revealed", BooleanType, nullable = true)))

  override def createSchema(df: DataFrame, rs: RevealSpec): StructType = {
    val original = df.schema.toArray
    val coerced = Array.tabulate(original.size)(i => {
      // The revealed set holds column positions; a revealed column becomes the struct but keeps
      // its name and metadata.
      if (rs.revealed(i)) StructField(original(i).name, REVEALED, nullable = true, original(i).metadata) else original(i)
    })
    StructType(coerced)
  }

  override def getFilterFunction(filter: RevealFilterType):
      (Int, Row, Array[Int], Set[Int]) => Boolean = {

    if (RevealFilterType.VALID == filter)
      AtLeastNValids()
    else if (RevealFilterType.INVALID == filter)
      AtLeastNInvalids()
    else if (RevealFilterType.NULL == filter)
      AtLeastNTrueNulls()
    else
      // Any filter type other than VALID, INVALID or NULL counts nulls here.
      AtLeastNNulls()
  }

  private object AtLeastNTrueNulls extends Serializable {
    def apply() = new AtLeastNTrueNulls
  }

  /** @return true if row r has at least n true null values. */
  private class AtLeastNTrueNulls extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numTrueNulls = 0
      var i = 0
      // Stops scanning once n hits are found; with n of 0 the row passes without reading any
      // column.
      while (i < selected.length && numTrueNulls < n) {
        if (isTrueNull(r(selected(i)), selected(i), revealed)) {
          numTrueNulls += 1
        }
        i += 1
      }
      numTrueNulls >= n
    }

    private def isTrueNull(v: Any, index: Int, revealed: Set[Int]): Boolean = {
      v match {
        case null => true
        // A revealed struct counts as a true null when its flag is true and it holds no value;
        // non-null values in unrevealed columns never count.
        case row: Row if revealed.contains(index) => row.get(0) == null && row.getBoolean(1)
        case _ => false
      }
    }
  }

  private object AtLeastNInvalids extends Serializable {
    def apply() = new AtLeastNInvalids
  }

  /** @return true if row r has at least n invalid values. */
  private class AtLeastNInvalids extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numInvalids = 0
      var i = 0
      while (i < selected.length && numInvalids < n) {
        if (isInvalid(r(selected(i)), selected(i), revealed)) {
          numInvalids += 1
        }
        i += 1
      }
      numInvalids >= n
    }

    private def isInvalid(v: Any, index: Int, revealed: Set[Int]): Boolean = {
      v match {
        // Plain nulls and unrevealed columns are never invalid; a revealed struct must also hold a
        // non-null value.
        case row: Row if revealed.contains(index) => row.get(0) != null && row.getBoolean(1)
        case _ => false
      }
    }
  }

  private object AtLeastNValids extends Serializable {
    def apply() = new AtLeastNValids
  }

  /** @return true if row r has at least n valid values. */
  private class AtLeastNValids extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numValids = 0
      var i = 0
      while (i < selected.length && numValids < n) {
        if (isValid(r(selected(i)), selected(i), revealed)) {
          numValids += 1
        }
        i += 1
      }
      numValids >= n
    }

    private def isValid(v: Any, index: Int, revealed: Set[Int]): Boolean = {
      v match {
        case null => false
        // Any non-null unrevealed value counts as valid; a revealed struct counts only when its
        // flag is false.
        case row: Row if revealed.contains(index) => !row.getBoolean(1)
        case _ => true
      }
    }
  }

  private object AtLeastNNulls extends Serializable {
    def apply() = new AtLeastNNulls
  }

  /** @return true if row r has at least n null values. */
  private class AtLeastNNulls extends ((Int, Row, Array[Int], Set[Int]) => Boolean) with Serializable {
    def apply(n: Int, r: Row, selected: Array[Int], revealed: Set[Int]): Boolean = {
      var numNulls = 0
      var i = 0
      while (i < selected.length && numNulls < n) {
        if (isNull(r(selected(i)), selected(i), revealed)) {
          numNulls += 1
        }
        i += 1
      }
      numNulls >= n
    }

    private def isNull(v: Any, index: Int, revealed: Set[Int]): Boolean = {
      v match {
        case null => true
        case row: Row if revealed.contains(index) => row.getBoolean(1)
        case _ => false
      }
    }
  }
}
