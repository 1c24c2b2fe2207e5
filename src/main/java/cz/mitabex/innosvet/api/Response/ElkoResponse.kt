/*
 * Wraps a single Elko record whose only content is a nested set of partner communication entries,
 * each carrying an email address.
 */
package cz.mitabex.innosvet.api.Response

class ElkoResponse: BaseSingleResponse<ElkoResponse.Elko>() {
    class Elko {
        var ZElKoPartnerCommunicationSet: ZElKoPartnerCommunicationSet? = null
    }
    class ZElKoPartnerCommunicationSet {
        var results: List<ElKoPartnerCommunication>? = null
    }
    class ElKoPartnerCommunication {
        var EmailAddress: String? = null
    }
}
