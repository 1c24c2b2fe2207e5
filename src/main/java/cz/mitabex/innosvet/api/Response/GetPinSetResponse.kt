package cz.mitabex.innosvet.api.Response

import java.io.Serializable

/**
 * The response class itself implements Serializable, unlike the other responses here.
 */
class GetPinSetResponse : Serializable, BaseResponse<PinSet>()
