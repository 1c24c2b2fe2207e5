package cz.mitabex.innosvet.api.Response

import java.io.Serializable

/**
 * List of PinSet items; Serializable, as every BaseResponse is.
 */
class GetPinSetResponse : Serializable, BaseResponse<PinSet>()
