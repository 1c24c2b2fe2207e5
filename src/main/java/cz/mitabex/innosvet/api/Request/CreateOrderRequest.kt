/*
 * Builds order request bodies from four kinds of account records: agreement instalments, dunning
 * items, other payments and invoices. Each companion factory copies the record's key, ZZVARS,
 * amount and date into the constructor. Amounts pass through toCentsString and dates through
 * formatIsoFromString. Each factory builds a single Products line whose unitPrice equals
 * totalAmount. Currency, URLs, merchant id and pay method are fixed on every instance.
 * createLogParams copies selected fields into a Bundle.
 */
package cz.mitabex.innosvet.api.Request

import android.os.Bundle
import androidx.core.os.bundleOf
import app.helpers.formatIsoFromString
import app.helpers.toCentsString
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.api.Response.BillsResponse
import cz.mitabex.innosvet.api.Response.DunningDataResponse
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse

/**
 * The !! makes a null amount throw NullPointerException before conversion, so every factory fails
 * on a record without OBETW or ZZDUNO2.
 */
private fun toCentsString(amount: String?) = amount!!.toCentsString()
private fun formatIsoFromString(date: String) = date.formatIsoFromString()

/**
 * DOC_TYPE and FAEDN come either from the source record or from the "UP" and "FA" literals used in
 * the factories.
 */
class CreateOrderRequest constructor(
    val extOrderId: String,
    val customerIp: String,
    val description: String,
    val totalAmount: String,
    val buyer: Buyer,
    val products: List<Products>,
    val DOC_TYPE: String,
    val FAEDN: String,
) {
    companion object {
        /**
         * Takes the amount and date from the instalment item, but the key, ZZVARS and document
         * type from the agreement; a null in any of these throws.
         */
        fun forAgreement(item: AgreementsResponse.ZInstPlnItem, agreement: AgreementsResponse.Agreement, ip: String, email: String): CreateOrderRequest =
            CreateOrderRequest(
                agreement.ARCHIVE_DOC_KEY!!,
                ip,
                agreement.ZZVARS!!,
                toCentsString(item.OBETW),
                Buyer(email),
                listOf(Products("Provider Splatkova dohoda", toCentsString(item.OBETW))),
                agreement.ARCHIVE_DOC_TYPE!!,
                formatIsoFromString(item.FAEDN!!)
            )

        /**
         * Fixes DOC_TYPE to "UP" and takes the date from AUSDT rather than FAEDN.
         */
        fun forDun(item: DunningDataResponse.DunningData, ip: String, email: String): CreateOrderRequest =
            CreateOrderRequest(
                item.ZZDUNKEY!!,
                ip,
                item.ZZVARS!!,
                toCentsString(item.ZZDUNO2),
                Buyer(email),
                listOf(Products("Provider ${item.ZZDUNHW}", toCentsString(item.ZZDUNO2))),
                "UP",
                formatIsoFromString(item.AUSDT!!)
            )

        /**
         * Same mapping as forAgreement, but every value comes from the single payment item.
         */
        fun forOtherPayment(item: OtherPaymentsResponse.OtherPayment, ip: String, email: String): CreateOrderRequest =
            CreateOrderRequest(
                item.ARCHIVE_DOC_KEY!!,
                ip,
                item.ZZVARS!!,
                toCentsString(item.OBETW),
                Buyer(email),
                listOf(Products("Provider ${item.HTEXT}", toCentsString(item.OBETW))),
                item.ARCHIVE_DOC_TYPE!!,
                formatIsoFromString(item.FAEDN!!)
            )

        /**
         * Throws if ZBillDetail is absent; all fields then come from it, and DOC_TYPE is fixed to
         * "FA".
         */
        fun forInvoice(invoice: BillsResponse.BillsData, ip: String, email: String): CreateOrderRequest {
            val zBillDetail = invoice.ZBillDetail!!
            return CreateOrderRequest(
                zBillDetail.OPBEL!!,
                ip,
                zBillDetail.ZZVARS!!,
                toCentsString(zBillDetail.OBETW),
                Buyer(email),
                listOf(Products("Provider Vyuctovani", toCentsString(zBillDetail.OBETW))),
                "FA",
                formatIsoFromString(zBillDetail.FAEDN!!)
            )
        }
    }

    // These fields are initialised inside the class, so callers cannot override them through the
    // constructor.
    val notifyUrl = "https://api.provider.example/prod/api/payu/notifications/OrderStatus"
    val merchantPosId = "YOUR_MERCHANT_POS_ID"
    val currencyCode = "CZK"
    val continueUrl = "https://api.provider.example/close"
    // Through the PayMethods default, this is null outside production builds.
    val payMethods = PayMethods()

    // Pairs the caller's name with the order key, the amount in cents and the document type.
    fun createLogParams(name: String): Bundle =
        bundleOf(
            "name" to name,
            "extOrderId" to extOrderId,
            "totalAmount" to totalAmount,
            "docType" to DOC_TYPE
        )

}
