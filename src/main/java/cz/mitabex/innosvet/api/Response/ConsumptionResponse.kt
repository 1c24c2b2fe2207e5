/*
 * Binds the shared BaseResponse wrapper to the Consumption payload type.
 */
package cz.mitabex.innosvet.api.Response

class ConsumptionResponse : BaseResponse<Consumption>()
