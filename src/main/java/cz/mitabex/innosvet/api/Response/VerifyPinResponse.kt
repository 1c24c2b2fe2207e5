/*
 * Types a PIN-verification reply as a BaseResponse of Partner entries.
 */
package cz.mitabex.innosvet.api.Response

class VerifyPinResponse : BaseResponse<Partner>()
