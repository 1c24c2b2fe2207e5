/*
 * Subclasses FileProvider without adding or changing any behavior.
 */
package cz.mitabex.innosvet.util

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
