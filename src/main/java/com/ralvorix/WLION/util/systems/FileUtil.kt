/*
 * Reads and writes whole files and extracts zip archives into a directory. Every ExtractTo
 * overload that takes File or String paths funnels into the String pair. That overload opens the
 * archive and streams it through the InputStream version. The InputStream version checks each
 * entry with entryFile, which rejects names resolving outside the target directory, then creates
 * folders or copies bytes through a buffer of BUFFER_EXTRACT_SIZE bytes.
 */
package com.ralvorix.WLION.util.systems

import com.ralvorix.WLION.util.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.zip.ZipInputStream
import kotlin.io.readText

class FileUtil {
    companion object {
        /**
         * Size in bytes of each read while copying a zip entry.
         */
        private var BUFFER_EXTRACT_SIZE = 10240

        @JvmStatic
        @Throws(IOException::class)
        fun ReadFile(path: String): String {
            val file = File(path)
            return ReadFile(file)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun ReadFile(path: File): String {
            // A missing file yields an empty string, the same as an empty file. Text is decoded
            // with the platform default charset.
            if(!path.exists()) return ""
            val sb = StringBuilder()

            FileInputStream(path).use { inputStream ->
                sb.append(InputStreamReader(inputStream).readText())
            }

            return sb.toString()
        }

        @JvmStatic
        fun WriteFile(path: String, data: String) {
            val file = File(path)
            WriteFile(file, data)
        }

        @JvmStatic
        fun WriteFile(path: File, data: String) {
            // FileOutputStream truncates, so existing content is replaced. The parent directory
            // must already exist or createNewFile throws.
            if (!path.exists()) path.createNewFile()
            val outputStream = FileOutputStream(path)
            OutputStreamWriter(outputStream).use { outputWriter ->
                outputWriter.append(data)
            }
            outputStream.flush()
            outputStream.close()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun WriteFile(path: File, data: ByteArray) {
            if(path.exists()) {
                // Anything at the path, even a directory with contents, is removed before the
                // bytes are written.
                path.deleteRecursively()
            }
            path.createNewFile()
            path.writeBytes(data)
        }

        @JvmStatic
        fun ExtractTo(file: File, path: String): Boolean {
            return ExtractTo(file.toString(), path)
        }

        @JvmStatic
        fun ExtractTo(file: String, path: File): Boolean {
            return ExtractTo(file, path.toString())
        }

        @JvmStatic
        fun ExtractTo(file: File, path: File): Boolean {
            return ExtractTo(file.toString(), path.toString())
        }

        /** Extracts every entry of [zip] under [loc]; false when that failed, maybe after some entries. */
        @JvmStatic
        fun ExtractTo(zip: InputStream, loc: String): Boolean {
            try {
                val buffer = ByteArray(BUFFER_EXTRACT_SIZE)
                ZipInputStream(zip).use { s ->
                    var ze = s.nextEntry
                    while (ze != null) {
                        Logger.d("File Util", "Extract ${ze.name}")

                        if (ze.isDirectory) {
                            dirChecker(entryFile(loc, ze.getName()).toString())
                        } else {
                            val f = entryFile(loc, ze.name)
                            // Parent folders are created here because an archive may list a file
                            // before its directory entry, or leave that entry out.
                            f.parentFile.mkdirs()
                            f.createNewFile()
                            FileOutputStream(f).use { out ->
                                var len = s.read(buffer)
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive, so each file receives only its own bytes.
                                while (len != - 1) {
                                    out.write(buffer, 0, len)
                                    len = s.read(buffer)
                                }
                                s.closeEntry()
                            }
                        }
                        ze = s.nextEntry
                    }
                }
                return true
            } catch (e: Exception) {
                Logger.e("File Util", "Decompress unzip" + e.toString())
                return false
            }

        }

        @JvmStatic
        fun ExtractTo(zip: String, loc: String): Boolean {
            try {
                val s = FileInputStream(zip)
                val extracted = ExtractTo(s, loc)
                // The inner ExtractTo returns false instead of throwing, so this close still runs
                // when extraction fails.
                s.close()
                return extracted
            } catch (e: Exception) {
                Logger.e("File Util", "Decompress unzip" + e.toString())
                return false
            }
        }

        private fun entryFile(loc: String, name: String): File {
            // Compares canonical paths. With loc /data/x, the entry ../y resolves to /data/y,
            // which lacks the prefix /data/x/, so it throws and ExtractTo returns false.
            val base = File(loc, "").canonicalFile
            val f = File(loc, name)
            val target = f.canonicalFile
            // The trailing separator keeps a sibling such as /data/xy from matching base /data/x.
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (target != base && !target.path.startsWith(prefix)) {
                throw IOException("Zip entry is outside of the target directory: $name")
            }
            return f
        }

        fun dirChecker(dir: String) {
            val f = File(dir)
            Logger.d("File Util", "Is d e ${f.isDirectory} :${f.exists()}")

            // If a regular file already sits at dir, nothing is created and no error is raised.
            if (!f.isDirectory && !f.exists()) {
                f.mkdirs()
            }
        }
    }
}
