package cpd

import scala.collection.mutable
import scala.reflect.runtime.universe.Tree

class Cache {

  // файл, где выражение встретилось впервые
  private val firstFiles = mutable.Map[(String, ExprType.Value), String]()

  // выражения, встреченные не менее двух раз: (первый файл, последний файл, вес)
  private val repeated = mutable.Map[(String, ExprType.Value), (String, String, Int)]()

  def addExpr(tree: Tree, exprType: ExprType.Value, fileName: String): Unit = {
    val key = (tree.toString, exprType)

    firstFiles.get(key) match {
      case Some(firstFile) => repeated(key) = (firstFile, fileName, new Main.TreeSize(tree).size)
      case None => firstFiles(key) = fileName
    }
  }

  def result(): Map[(String, ExprType.Value), (String, String, Int)] = repeated.toMap
}
