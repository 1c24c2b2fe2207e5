/*
 * A serializable account record whose fields all start as null, so readers must handle absent
 * values. All fields are strings except StandardAccountAddress, which is a nested object.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class AccountData : Serializable {

    var Zzsegment: String? = null

    var ZzRegistrationType: String? = null

    var AccountID: String? = null

    var ZIdentityCategory: String? = null

    var ZIdentityID: String? = null

    var ZIdentitySort: String? = null

    var ZIdentityPODCount: String? = null

    var ZIdentityName: String? = null

    var ZIdentityBirthdt: String? = null

    var ZsContactEmail: String? = null

    var ZsContactTel: String? = null

    var StandardAccountAddress: StandardAccountAddress? = null

    var ZzTermCond: String? = null

}
