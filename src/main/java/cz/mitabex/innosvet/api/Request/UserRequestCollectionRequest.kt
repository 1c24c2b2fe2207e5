package cz.mitabex.innosvet.api.Request

/**
 * Five required strings with no defaults.
 */
class UserRequestCollectionRequest constructor(
    var ZZSessionID: String,
    var ZZIwelcomeUser: String?,
    var AccountID: String?,
    var ZZRegistrationType: String,
    var EmailAddress: String?

) {

}
