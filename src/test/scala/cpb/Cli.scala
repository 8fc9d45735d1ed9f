package cpb

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import java.nio.file.Files

import scala.io.Source

/** Runs the programs as a user does: on files, reading what they print or write. */
object Cli {
  val samples = "stubs/samples/"

  def tmp(name: String): String = new File(Files.createTempDirectory("cpb").toFile, name).getPath

  def write(name: String, lines: String*): String = {
    val file = tmp(name)
    val writer = new PrintWriter(file)
    lines.foreach(writer.println)
    writer.close()
    file
  }

  def read(file: String): List[String] = {
    val source = Source.fromFile(file)
    try source.getLines().toList finally source.close()
  }

  def run(main: Array[String] => Unit, args: String*): List[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main(args.toArray))
    out.toString.split("\n").toList
  }

  /** The sample profile through TimeDataJVisualVMConverter: (per-method file, total-time file). */
  def timeFiles(): (String, String) = {
    val (perMethod, total) = (tmp("per-method.csv"), tmp("total.txt"))
    TimeDataJVisualVMConverter.main(Array(samples + "profile.csv", perMethod, total))
    (perMethod, total)
  }
}
