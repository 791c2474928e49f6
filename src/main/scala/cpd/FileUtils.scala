/*
 * Small file helpers for recursive file listing, reading a file as UTF-8 text, and writing lines
 * as UTF-8.
 */
package cpd

import java.io.{File, PrintWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

object FileUtils {

  def filesInDirectory(dir: String): Seq[File] =
    // Descends into subdirectories and returns only the non-directory files.
    new File(dir).listFiles.toSeq.flatMap(f => if (f.isDirectory) filesInDirectory(f.getPath) else Seq(f))

  def fromFileAsString(fileName: String): String =
    new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8)

  def write(fileName: String)(lines: Iterator[String]): Unit = {
    val writer = new PrintWriter(fileName, "UTF-8")

    // Closes the writer even when writing a line throws.
    try lines.foreach(writer.println) finally writer.close()
  }
}
