/*
 * Reads a CSV call-tree export in which each thread begins with a row indented by exactly two
 * spaces and deeper rows are indented further, and sums each method's total time, self time and
 * invocation count for the main thread only. parseJVMFile walks the rows once, tracking the
 * current thread and the last method row seen. normalizeMethod, adaptMethodString and
 * findClsMethodSeparatorDot turn each raw method cell into a map key. The three maps and the main
 * thread's own time are returned as a TimeData.
 */
package cpb

import java.io.{BufferedReader, FileReader}
import java.util.regex.Pattern

import org.supercsv.io.CsvListReader
import org.supercsv.prefs.CsvPreference

import scala.collection.JavaConversions._
import scala.collection.mutable

object JVisualVMParser {

  /**
   * matches() needs the whole field to be two spaces, then the thread name, which may contain
   * spaces (e.g. "Reference Handler").
   */
  private val threadStartPattern = Pattern.compile("^  \\S.*")

  /**
   * Column 0 holds the indented name, column 2 the time and column 3 the invocation count. Rows
   * before the first thread row, and rows under any thread other than main, are read but ignored.
   */
  def parseJVMFile(inFile: String): TimeData = {
    val csvReader = new CsvListReader(new BufferedReader(new FileReader(inFile)), CsvPreference.STANDARD_PREFERENCE)

    var line = csvReader.read()

    // Stays -1 unless a main thread row is found, so a returned totalTime of -1 means the file had
    // no main thread.
    var mainThreadStartTime = -1L
    val method2Time = mutable.Map[String, Long]()
    val method2SelfTime = mutable.Map[String, Long]()
    val method2Calls = mutable.Map[String, Long]()

    var currentThread: Option[String] = None

    // Entries are overwritten but never cleared, so the entry one level up is always the most
    // recent method above the current row, which is its parent in the tree.
    var nestingLevel2Method = mutable.Map[Int, String]()
    // lastNestingLevel, lastMethod and lastTime describe the latest method row whose time may
    // still have to be counted as self time. A lastTime of 0 means nothing is pending.
    var lastNestingLevel = -1
    var lastMethod = ""
    var lastTime = 0L

    while (line != null) {
      val fields = asScalaBuffer(line)
      if (threadStartPattern.matcher(fields(0)).matches()) {
        // Strips the two-space indentation, leaving names that contain spaces intact.
        val threadName = fields(0).dropWhile(_ == ' ')

        currentThread = Some(threadName)

        if ("main" == threadName) {
          val time = fields(2).toLong
          // A second main thread row trips this assertion.
          assert(mainThreadStartTime == -1)
          mainThreadStartTime = time
        }
      } else if (currentThread.isDefined) {
        if (currentThread.get == "main") {
          // First-level method rows have three spaces, so 3 leading spaces gives level 0 and 5
          // gives level 2.
          val nestingLevel = leadingSpaces(fields(0)) - 3
          val rawMethod = fields(0).dropWhile(_ == ' ')
          val time = fields(2).toLong

          // A method row at the same or a shallower level than the previous method row means that
          // previous method had no child rows, so its whole time is added as self time.
          if (nestingLevel <= lastNestingLevel) {
            if (lastTime != 0)
              method2SelfTime.put(lastMethod, method2SelfTime.getOrElse(lastMethod, 0L) + lastTime)
          }

          if (isSelfTime(rawMethod)) {
            assert(nestingLevel > 0)
            // A Self time row at level 2 credits its time to the method last stored for level 1,
            // its parent.
            val m: String = nestingLevel2Method(nestingLevel - 1)
            method2SelfTime.put(m, method2SelfTime.getOrElse(m, 0L) + time)
            // A leaf just before this row has had its time added, so a sibling after it adds none.
            lastTime = 0
          } else if (isMethod(rawMethod)) {
            val method = normalizeMethod(rawMethod)
            // The same normalized key can appear on several rows, for example when a method is
            // reached through two call paths. Its times and calls then add up across those rows.
            val invocations = fields(3).toLong

            val oldTime: Long = method2Time.getOrElse(method, 0L)
            method2Time.put(method, oldTime + time)

            val oldCalls = method2Calls.getOrElse(method, 0L)
            method2Calls.put(method, oldCalls + invocations)

            nestingLevel2Method.put(nestingLevel, method)
            lastNestingLevel = nestingLevel
            lastMethod = method
            lastTime = time
          }
        }
      }

      line = csvReader.read()
    }
    csvReader.close()
    // main's last method row has no child rows either, unless a Self time row came after it.
    if (lastTime != 0)
      method2SelfTime.put(lastMethod, method2SelfTime.getOrElse(lastMethod, 0L) + lastTime)

    new TimeData(method2Time, Some(method2SelfTime), method2Calls, mainThreadStartTime)
  }

  private def isSelfTime(rawMethod: String): Boolean = {
    rawMethod == "Self time"
  }

  /**
   * Counts only spaces before the first other character. For example, "   a b" gives 3, an empty
   * string gives 0 and an all-space string gives its length.
   */
  private def leadingSpaces(s: String): Int = {
    var result = 0
    var nonSpaceSeen: Boolean = false
    for (c <- s) {
      if (c != ' ' || nonSpaceSeen) {
        nonSpaceSeen = true
      } else {
        result += 1
      }
    }
    result
  }

  /**
   * Simple class names that normalizeMethod prefixes with java.lang. when one appears as a whole
   * parameter.
   */
  private val javaLangClasses = mutable.Set("AbstractMethodError", "AbstractStringBuilder", "Appendable", "ApplicationShutdownHooks", "ArithmeticException", "ArrayIndexOutOfBoundsException", "ArrayStoreException", "AssertionError", "AssertionStatusDirectives", "Boolean", "Byte", "Byte$ByteCache", "Character", "Character$CharacterCache", "CharacterData00", "CharacterData01", "CharacterData02", "CharacterData0E", "CharacterDataLatin1", "CharacterDataPrivateUse", "CharacterDataUndefined", "Character$Subset", "Character$UnicodeBlock", "CharSequence", "Class", "Class$1", "Class$2", "Class$3", "Class$4", "ClassCastException", "ClassCircularityError", "Class$EnclosingMethodInfo", "ClassFormatError", "ClassLoader", "ClassLoader$1", "ClassLoader$2", "ClassLoader$3", "ClassLoader$NativeLibrary", "Class$MethodArray", "ClassNotFoundException", "Cloneable", "CloneNotSupportedException", "Comparable", "Compiler", "Compiler$1", "ConditionalSpecialCasing", "ConditionalSpecialCasing$Entry", "Deprecated", "Double", "Enum", "EnumConstantNotPresentException", "Error", "Exception", "ExceptionInInitializerError", "Float", "IllegalAccessError", "IllegalAccessException", "IllegalArgumentException", "IllegalMonitorStateException", "IllegalStateException", "IllegalThreadStateException", "IncompatibleClassChangeError", "IndexOutOfBoundsException", "InheritableThreadLocal", "InstantiationError", "InstantiationException", "instrument.ClassDefinition", "instrument.ClassFileTransformer", "instrument.IllegalClassFormatException", "instrument.Instrumentation", "instrument.UnmodifiableClassException", "Integer", "Integer$IntegerCache", "InternalError", "InterruptedException", "Iterable", "LinkageError", "Long", "Long$LongCache", "Math", "NegativeArraySizeException", "NoClassDefFoundError", "NoSuchFieldError", "NoSuchFieldException", "NoSuchMethodError", "NoSuchMethodException", "NullPointerException", "Number", "NumberFormatException", "Object", "OutOfMemoryError", "Override", "Package", "Package$1", "Package$1PackageInfoProxy", "Process", "ProcessBuilder", "ProcessEnvironment", "ProcessEnvironment$ExternalData", "ProcessEnvironment$StringEntry", "ProcessEnvironment$StringEntrySet", "ProcessEnvironment$StringEntrySet$1", "ProcessEnvironment$StringEntrySet$2", "ProcessEnvironment$StringEnvironment", "ProcessEnvironment$StringKeySet", "ProcessEnvironment$StringKeySet$1", "ProcessEnvironment$StringValues", "ProcessEnvironment$StringValues$1", "ProcessEnvironment$Value", "ProcessEnvironment$Variable", "ProcessImpl", "Readable", "Runnable", "Runtime", "RuntimeException", "RuntimePermission", "SecurityException", "SecurityManager", "SecurityManager$1", "SecurityManager$2", "Short", "Short$ShortCache", "Shutdown", "Shutdown$1", "Shutdown$Lock", "StackOverflowError", "StackTraceElement", "StrictMath", "String", "String$1", "StringBuffer", "StringBuilder", "String$CaseInsensitiveComparator", "StringCoding", "StringCoding$1", "StringCoding$StringDecoder", "StringCoding$StringEncoder", "StringIndexOutOfBoundsException", "SuppressWarnings", "System", "System$1", "System$2", "SystemClassLoaderAction", "Terminator", "Terminator$1", "Thread", "Thread$1", "ThreadDeath", "ThreadGroup", "ThreadLocal", "ThreadLocal$1", "ThreadLocal$ThreadLocalMap", "ThreadLocal$ThreadLocalMap$Entry", "Thread$State", "Thread$UncaughtExceptionHandler", "Throwable", "TypeNotPresentException", "UNIXProcess", "UNIXProcess$1", "UNIXProcess$1$1", "UNIXProcess$1$1$1", "UNIXProcess$Gate", "UnknownError", "UnsatisfiedLinkError", "UnsupportedClassVersionError", "UnsupportedOperationException", "VerifyError", "VirtualMachineError", "Void")

  private def normalizeMethod(rawMethod: String): String = {
    // Example: "com.x.Foo.bar(String, int)" becomes "com.x.Foo.bar(String,int)", then
    // "com.x.Foo.bar(java.lang.String,int)", and finally "com.x.Foo:bar(java.lang.String,int)".
    var method = rawMethod.replaceAll(" ", "")
    if (method.endsWith("<clinit>")) {
      // static initializer:
      method += "()"
    } else {
      val startParams = method.indexOf('(')
      val endParams = method.indexOf(')')
      assert(startParams != -1 && endParams != -1)

      val parameters = method.substring(startParams + 1, endParams)

      val normalizedParameters = new java.util.ArrayList[String]
      // An empty list "()" splits into one empty string, which is not in the set, so the
      // parameters come back unchanged.
      for (param <- parameters.split(",")) {
        // parameter classes from java.lang are given without package name:
        normalizedParameters.add(if (javaLangClasses.contains(param)) "java.lang." + param else param)
      }

      // Taking the tail from endParams keeps the closing parenthesis and anything after it.
      method = method.substring(0, startParams + 1) + asScalaBuffer(normalizedParameters).mkString(",") + method.substring(endParams, method.length)
    }

    // Replace dot separating class and method with colon (to make it distinguishable from package dots):
    adaptMethodString(method)
  }

  private def isMethod(s: String): Boolean = {
    // && binds tighter than ||, so a cell counts as a method if it has both parentheses and a dot,
    // or if it contains <clinit> on its own.
    s.contains('(') && s.contains(')') && s.contains('.') || s.contains("<clinit>")
  }

  private def adaptMethodString(method: String): String = {
    val separatorDotIdx: Int = findClsMethodSeparatorDot(method)
    val chars: Array[Char] = method.toCharArray
    chars(separatorDotIdx) = ':'
    new String(chars)
  }

  /**
   * Returns the last dot before the first '(', so dots inside parameter types are never picked. In
   * "a.b.C.m(x.Y)" this is the dot before m. It throws if there is no '('.
   */
  private def findClsMethodSeparatorDot(method: String): Int = {
    val chars: Array[Char] = method.toCharArray
    var lastDot: Int = -1
    for (idx <- 0 to chars.length - 1) {
      if (chars(idx) == '.')
        lastDot = idx
      if (chars(idx) == '(') {
        assert(lastDot != -1, method)
        return lastDot
      }
    }
    throw new IllegalStateException(method)
  }
}

/**
 * Maps are keyed by the colon-separated method string. totalTime is column 2 of the main thread's
 * row, or -1 if no such row was found.
 */
class TimeData(val method2InclTime: mutable.Map[String, Long], val method2SelfTimeOpt: Option[mutable.Map[String, Long]], val method2Calls: mutable.Map[String, Long], val totalTime: Long)
