/*
 * Runs Main.main end to end on a fresh temp directory and checks the item elements of the XML
 * report it writes. The directory holds two sources that share a def, an unparsable file and a
 * non-Scala file.
 */
package cpd

import java.io.File
import java.nio.file.Files
import scala.util.Try
import org.junit.Assert._
import org.junit.Test

class MainTest {

  /**
   * JUnit creates a new instance for each test, so each test gets its own directory and freshly
   * written files.
   */
  val dir = Files.createTempDirectory("cpd").toFile

  val code = "def total(xs: List[Int]): Int = xs.map(x => x * 2).filter(_ > 3).sum"

  /**
   * Creates parent directories so nested names work, and returns the absolute path that file1 and
   * file2 are compared with.
   */
  def put(name: String, text: String): String = {
    val file = new File(dir, name)
    file.getParentFile.mkdirs()
    FileUtils.write(file.getPath)(Iterator.single(text))
    file.getAbsolutePath
  }

  val a = put("A.scala", s"package a\nobject A {\n  $code\n}")
  val b = put("sub/B.scala", s"class B {\n  $code\n}")
  // Neither this file nor the next one may appear in the report.
  put("Bad.scala", "object { broken ((")
  put("notes.txt", "object N { def n = f(1, 2, 3, 4, 5).g; def m = f(1, 2, 3, 4, 5).g }")

  val out = new File(dir, "out.xml").getPath

  def items(args: String*) = {
    Main.main((Seq(dir.getPath) ++ args).toArray)
    xml.XML.loadFile(out) \ "item"
  }

  @Test def reportsExpressionRepeatedInTwoScalaFiles(): Unit = {
    val c = put("C.scala", "object C {\n  val v = f(1, 2, 3, 4, 5)\n  def w = f(1, 2, 3, 4, 5)\n}")
    val found = items("5", out)
    val total = found.find(_ \@ "type" == "Def").get
    assertEquals(Set(a, b), Set(total \@ "file1", total \@ "file2"))
    assertEquals("8", total \@ "errorWeigth")
    assertTrue(found.exists(item => item \@ "type" == "Apply" && item \@ "file1" == c && item \@ "file2" == c))
    assertFalse(found.exists(item => (item \@ "file1") + (item \@ "file2") matches ".*(Bad|notes).*"))
  }

  @Test def errorLevelKeepsItemsThatReachItAndDropsLighterOnes(): Unit = {
    assertEquals(Set("Def", "Apply"), items("5", out).map(_ \@ "type").toSet)
    assertEquals(Seq("Def"), items("8", out).map(_ \@ "type"))
  }

  @Test def exceptionsFileDropsListedCodeWrittenWithOtherWhitespace(): Unit = {
    // This is the same code as the map/filter chain's printed tree, but with a line break and
    // doubled spaces.
    val except = put("except.xml", "<e><except>xs.map(((x) =>  x.$times(2)))\n  .filter(((x$1) => x$1.$greater(3)))</except></e>")
    assertEquals(Seq("Def"), items("5", out, except).map(_ \@ "type"))
  }

  @Test def exceptionsFileWithDoctypeIsRefused(): Unit = {
    // A DOCTYPE must make the run fail before any report file is written.
    val except = put("except.xml", "<!DOCTYPE e [<!ENTITY x \"y\">]><e/>")
    assertTrue(Try(items("5", out, except)).isFailure)
    assertFalse(new File(out).exists)
  }
}
