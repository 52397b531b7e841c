package com.jetbrains.ml.tools.model.pipeline

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A file tree held in memory, such as the content of a zip archive.
 */
sealed class VFSNode {
  class File(private val bytes: ByteArray) : VFSNode() {
    /**
     * A new stream over the file's bytes on each read.
     */
    val content: InputStream
      get() = ByteArrayInputStream(bytes)

    /**
     * The bytes are decoded as UTF-8 and parsed again on every access. Invalid JSON throws.
     */
    val asJson: JsonElement
      get() = Json.parseToJsonElement(bytes.decodeToString())
  }

  class Directory(private val children: Map<String, VFSNode>) : VFSNode() {
    /**
     * A missing name and a directory under that name both give FileNotFoundException.
     */
    fun getFile(name: String): File = children[name] as? File ?: throw FileNotFoundException("No file '$name' in the directory")

    fun getDirectory(name: String): Directory = getDirectoryOrNull(name) ?: throw FileNotFoundException("No directory '$name'")

    fun getDirectoryOrNull(name: String): Directory? = children[name] as? Directory
  }

  companion object {
    /**
     * Reads every entry of [zip]; entry names use '/' between the names of nested directories.
     */
    fun fromZipInputStream(zip: ZipInputStream): Directory {
      // Keys are path segments, e.g. "info/info.json" becomes ["info", "info.json"].
      val files = mutableMapOf<List<String>, ByteArray>()
      // Directory entries are skipped, and directories are inferred from file paths. readBytes
      // reads only the current entry, and a repeated name keeps the last one.
      generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { files[it.name.split('/')] = zip.readBytes() }
      return directoryOf(files)
    }

    private fun directoryOf(files: Map<List<String>, ByteArray>): Directory = Directory(
      files.entries.groupBy({ it.key.first() }, { it.key.drop(1) to it.value }).mapValues { (_, entries) ->
        entries.singleOrNull()?.takeIf { it.first.isEmpty() }?.let { File(it.second) } ?: directoryOf(entries.toMap())
      }
    )
  }
}
