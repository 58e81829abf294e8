/*
 * Lists this directory's entries that match a glob, closing the stream before returning.
 */
package app.files

import java.nio.file.Files
import java.nio.file.Path

fun Path.listGlob(
    glob: String = "*"
): List<Path> {
    return Files.newDirectoryStream(this, glob).use { it.toList() }
}
