/*
 * Specialises BaseResponse with SensorMixSet as its element type.
 */
package cz.mitabex.innosvet.api.Response

class SensorMixSetResponse : BaseResponse<SensorMixSet>()
