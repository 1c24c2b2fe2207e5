/*
 * Specializes BaseResponse with Contract as its element type.
 */
package cz.mitabex.innosvet.api.Response

class DashboardResponse : BaseResponse<Contract>()
