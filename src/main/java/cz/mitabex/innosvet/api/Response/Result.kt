/*
 * Plain holder of a file name and its content, used as the payload of PdfResponse.
 */
package cz.mitabex.innosvet.api.Response

class Result {
    var FILENAME: String? = null
    var CONTENT: String? = null
}
