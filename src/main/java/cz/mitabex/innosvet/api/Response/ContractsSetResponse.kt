/*
 * Specializes BaseSingleResponse for a single ContractsSet payload.
 */
package cz.mitabex.innosvet.api.Response

class ContractsSetResponse : BaseSingleResponse<ContractsSet>()
