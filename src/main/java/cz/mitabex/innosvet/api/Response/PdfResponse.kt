/*
 * A single-item response whose payload is a Result, which holds a file name and its content.
 */
package cz.mitabex.innosvet.api.Response

class PdfResponse : BaseSingleResponse<Result>()
