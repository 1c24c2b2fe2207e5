/*
 * Specialises BaseSingleResponse with UserStatus as its payload type.
 */
package cz.mitabex.innosvet.api.Response

class UserStatusResponse : BaseSingleResponse<UserStatus>()
