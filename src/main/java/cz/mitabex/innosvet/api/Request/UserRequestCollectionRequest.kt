package cz.mitabex.innosvet.api.Request

/**
 * Five strings with no defaults; ZZIwelcomeUser, AccountID and EmailAddress may be null.
 */
class UserRequestCollectionRequest constructor(
    var ZZSessionID: String,
    var ZZIwelcomeUser: String?,
    var AccountID: String?,
    var ZZRegistrationType: String,
    var EmailAddress: String?

) {

}
