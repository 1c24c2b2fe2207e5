/*
 * A single-item response that carries a PinResponse and is itself Serializable.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class SendPinResponseResponse : BaseSingleResponse<PinResponse>(), Serializable
