/*
 * Contact change body. Email or phone may be null, and ZzProcess defaults to a fixed code.
 */
package cz.mitabex.innosvet.api.Request

data class ChangeContactsRequest(var AccountID: String,
                                 var ZsContactEmail: String?,
                                 var ZsContactTel: String?,
                                 var ZzProcess: String = "SINCONTACT")
