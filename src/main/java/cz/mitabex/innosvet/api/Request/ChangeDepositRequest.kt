/*
 * Deposit change body. All five values are strings, so any number formatting must happen before
 * construction.
 */
package cz.mitabex.innosvet.api.Request

class ChangeDepositRequest(var ContractId: String,
                           var BETRW_TOT: String,
                           var BETRW_UT: String,
                           var BETRW_NO_UT: String,
                           var FAEDN_AB: String)
