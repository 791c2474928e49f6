package cpd

import scala.util.Try
import scala.reflect.runtime.{universe => ru}
import ru._
import scala.tools.reflect.ToolBox

object Main extends App {

  def normalizeCode(code: String): String = code.filterNot("\r\t\n ".contains(_))

  def readExceptionInstances(fileName: String) = {
    // DTDs and external entities are not allowed in the exceptions file
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    (xml.XML.withSAXParser(factory.newSAXParser()).loadFile(fileName) \\ "except").map(_.text).map(normalizeCode)
  }

  /**
    * Ищет одинаковые выражения.
    * @param sourceDir директория с исходниками, где производится поиск
    * @param errorLevel вес совпадения по умолчанию
    * @param outputFileName результирующий файл со списком одинаковых выражений
    * @param exceptFile xml файл с перечислением исключений - выражений, которые не считать за одинаковыне
    */
  def handle(sourceDir: String, errorLevel: Int, outputFileName: String, exceptFile: Option[String] = None): Unit = {

    val files = FileUtils.filesInDirectory(sourceDir).map(_.getAbsolutePath).filter(_.endsWith(".scala"))

    val traverse = new Traverse

    for (fileName <- files) {
      val parsed = parse(FileUtils.fromFileAsString(fileName))

      if (parsed.isSuccess) traverse.addFile(parsed.get, fileName)
    }

    val exceptSet: Set[String] = exceptFile.map(readExceptionInstances(_)).getOrElse(Nil).toSet

    val res: Map[(String, ExprType.Value), (String, String, Int)] = traverse.cache.result()

    val filter = Map[ExprType.Value, Int]().withDefaultValue(errorLevel)
    val filtered = res
      .filter(x => filter(x._1._2) <= x._2._3)
      .toList
      // отфильтровать исключения
      .filterNot( x => exceptSet.contains(normalizeCode(x._1._1)))

    val xml =
      <cpd>
        {filtered.map(item =>
        <item
        errorWeigth={item._2._3.toString}
        file1={item._2._1}
        file2={item._2._2}
        type={item._1._2.toString}
        >
          <code>
            {scala.xml.PCData(item._1._1)}
          </code>
        </item>
        )}
      </cpd>

    val printer = new scala.xml.PrettyPrinter(800, 2)

    FileUtils.write(outputFileName)(Iterator.single(printer.format(xml)))
  }

  def parse(source: String) = {
    //Trying to parse a string as a tree
    Try({
      val s = source.split("\n").filter(!_.startsWith("package ")).mkString("\n")

      val tb = ru.runtimeMirror(getClass.getClassLoader).mkToolBox()

      val tr: tb.u.Tree = tb.parse(s)

      tr
    })
  }

  class Traverse() extends Traverser {

    val cache = new Cache

    var _fileName: String = _

    def addFile(tree: Tree, fileName: String) = {
      _fileName = fileName

      traverse(tree)
    }

    override def traverse(tree: Tree) = tree match {
      case Apply(fun, args) =>
        cache.addExpr(tree, ExprType.Apply, _fileName)
        traverse(fun)
        super.traverseTrees(args)

      case DefDef(mods, name, tp, vals, tpt, rhs) =>
        // то что следует за двоеточием - тип возвращаемого значения
        cache.addExpr(tree, ExprType.Def, _fileName)
        traverse(tpt)
        traverse(rhs)

      case ValDef(mods, name, tpt, rhs) =>
        cache.addExpr(tree, ExprType.Val, _fileName)
        traverse(tpt)
        traverse(rhs)

      case Function(vals, body) =>
        cache.addExpr(tree, ExprType.Fun, _fileName)
        traverse(body)

      case Block(stat, expr) =>
        cache.addExpr(tree, ExprType.Block, _fileName)
        super.traverseTrees(stat)
        traverse(expr)

      case If(cond, thenp, elsep) =>
        cache.addExpr(tree, ExprType.If, _fileName)
        traverse(cond)
        traverse(thenp)
        traverse(elsep)

      case Match(selector, cases) =>
        cache.addExpr(tree, ExprType.Match, _fileName)
        traverse(selector)
        super.traverseTrees(cases)

      case CaseDef(pat, guard, body) =>
        cache.addExpr(tree, ExprType.Case, _fileName)
        traverse(pat)
        traverse(guard)
        traverse(body)

      case x =>
        super.traverse(tree)
    }

  }

  override def main(args: Array[String]): Unit = {
    if (args.length < 3) println("usage: cpd <sourceDir> <errorLevel> <outputFile> [exceptFile]")
    else handle(args(0), args(1).toInt, args(2), args.lift(3))
  }

  class TreeSize(tree: Tree) extends Traverser {
    var _size: Int = 0

    traverse(tree)

    def size = _size

    override def traverse(tree: Tree): Unit = tree match {
      case Ident(_) =>
        _size = _size + 1

      case Literal(_) =>
        _size = _size + 1

      case x =>
        super.traverse(tree)
    }
  }
}
