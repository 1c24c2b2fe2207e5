// Stand-in for the app's backend, which cannot be reached here: the SAP Gateway OData v2 services (sap/),
// the payment gateway (payu/), the app's data service (app/: outage, parameters, news, services), the
// address service (address/), the QR payment image service and the web hosts of the terms PDFs.
// A small HTTP server on 127.0.0.1; its state lives in memory, seeded from a JSON data file
// (stubs/backend/data.json, whose "users" also feed the sign-in stand-in). See stubs/backend/README.md.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

private fun JsonObject.str(field: String) = get(field)?.takeIf { it.isJsonPrimitive }?.asString

class BackendServer(dataFile: String = System.getProperty("innosvet.users", "stubs/backend/data.json")) {

    /** An answer that ends the request: an OData error, or any other status with a body. */
    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null) : Exception()

    private val gson = GsonBuilder().serializeNulls().create()
    private val db = JsonParser.parseString(String(Files.readAllBytes(Paths.get(dataFile)), Charsets.UTF_8)).asJsonObject
    private val sets = db.getAsJsonObject("sets")
    private val requests = HashMap<String, ArrayDeque<Long>>()
    private val codes = HashMap<String, String>()
    private var base = ""

    /** PIN messages "sent" to customers (the stand-in's SMS/e-mail gateway), newest last; also at GET /outbox. */
    val outbox = JsonArray()

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        base = "http://127.0.0.1:${server.address.port}/"
        server.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { handle(exchange) }
            } catch (reply: Reply) {
                reply
            } catch (e: Exception) {
                error(500, "SY/530", e.toString())
            }
            reply.location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        server.start()
        return server
    }

    private fun error(code: Int, errorCode: String, message: String) =
        Reply(code, json(obj("error" to obj("code" to errorCode, "message" to obj("lang" to "cs", "value" to message)))))

    private fun json(element: JsonElement) = gson.toJson(element).replace("\${base}", base).toByteArray()
    private fun obj(vararg fields: Pair<String, Any?>) = gson.toJsonTree(mapOf(*fields)).asJsonObject
    private fun d(element: JsonElement) = Reply(200, json(obj("d" to element)))
    private fun list(rows: List<JsonElement>) = d(obj("results" to rows))
    private fun set(name: String): JsonArray = sets.getAsJsonArray(name) ?: JsonArray().also { sets.add(name, it) }
    private fun rows(name: String) = set(name).map { it.asJsonObject }
    private fun now() = System.currentTimeMillis()
    private fun date(ms: Long) = "/Date($ms)/"
    private fun millis(odata: String?) = Regex("-?\\d+").find(odata ?: "")?.value?.toLong() ?: 0L
    private fun iso(value: String?) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value).time

    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath.let { URLDecoder.decode(it, "UTF-8") }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().let { bytes ->
            if (exchange.requestHeaders.getFirst("Content-Type")?.contains("json") == true) JsonParser.parseString(String(bytes, Charsets.UTF_8)) else JsonObject()
        }
        val alias = exchange.requestHeaders.getFirst("X-Alias")
        limitRate(alias ?: exchange.remoteAddress.address.hostAddress)
        val post = exchange.requestMethod == "POST"
        if (path.startsWith("/sap/")) {
            val outage = db.getAsJsonObject("outage")
            if (now() in iso(outage.str("date_from"))..iso(outage.str("date_to_soft")))
                throw error(503, "ERR_OUTAGE_IN_PROGRESS", "ERR_OUTAGE_IN_PROGRESS: ${outage.str("reason")}")
            return sap(path.removePrefix("/sap/"), query, body, alias, post, exchange)
        }
        return when {
            path == "/app/outage" -> Reply(200, json(db["outage"]))
            path == "/app/parameters" -> Reply(200, json(db["parameters"]))
            path == "/app/news" -> Reply(200, json(obj("body" to db["news"])))
            path == "/app/services" -> if (exchange.requestHeaders.getFirst("Authorization") == basic(db.getAsJsonObject("serviceUser"), "user"))
                Reply(200, json(db["services"])) else throw error(401, "AUTH", "Neplatný technický uživatel")
            path == "/address/suggest" -> suggest(body.asJsonObject)
            path == "/address/validate" -> validate(body.asJsonObject)
            path == "/payu/orders" && post -> createOrder(body.asJsonObject)
            path.startsWith("/payu/orders/") -> Reply(200, json(obj("MT_GetOrder_response" to obj("orders" to obj("status" to order(path).str("status"))))))
            path.startsWith("/payu/pay/") -> pay(order(path), post)
            path.endsWith("/image") -> qr(query)
            path.startsWith("/images/") -> png(64) { _, _ -> path.hashCode() and 0xFFFFFF }
            path.endsWith(".pdf") -> Reply(200, pdf(path.substringAfterLast("/"), listOf("Dokument $path")), "application/pdf")
            path == "/outbox" -> Reply(200, json(outbox))
            path == "/users" && post -> addUser(body.asJsonObject)
            else -> throw error(404, "NOT_FOUND", "Neznámá adresa $path")
        }
    }

    /** 429 once a client has made more requests in the last minute than the data file allows. */
    private fun limitRate(client: String) {
        val times = requests.getOrPut(client) { ArrayDeque() }
        while (times.isNotEmpty() && times.first() < now() - 60000) times.removeFirst()
        if (times.size >= db.getAsJsonObject("limits")["requestsPerMinute"].asInt) throw error(429, "TOO_MANY_REQUESTS", "Příliš mnoho požadavků")
        times.addLast(now())
    }

    private fun basic(user: JsonObject, name: String) = "Basic " + Base64.getEncoder().encodeToString("${user.str(name)}:${user.str("password")}".toByteArray())

    private fun user(alias: String?) = db.getAsJsonArray("users").map { it.asJsonObject }
        .firstOrNull { it.str("preferred_username").equals(alias, true) } ?: throw error(401, "AUTH", "Uživatel není přihlášen")

    private fun partners(alias: String?) = user(alias).getAsJsonArray("partners").map { it.asString }

    /** The user pool's post-confirmation trigger: a newly confirmed user becomes known here, with no business partners yet. */
    private fun addUser(user: JsonObject): Reply {
        val users = db.getAsJsonArray("users")
        if (users.none { it.asJsonObject.str("preferred_username").equals(user.str("preferred_username"), true) }) users.add(user.apply { add("partners", JsonArray()) })
        return Reply(201, json(user))
    }

    private fun sap(path: String, query: Map<String, String>, body: JsonElement, alias: String?, post: Boolean, exchange: HttpExchange): Reply {
        val name = path.substringBefore("(")
        val request = body as? JsonObject ?: JsonObject()
        // Most creates here answer 200 through d or list, and only the sets answered through
        // readings get 201, whereas OData v2 answers an inserted entity with 201 Created. A $batch
        // POST falls to the 405 branch, while OData services process the batch.
        if (post) return when (name) {
            "UserStatusSet" -> d(obj("Result" to partners(request.str("ALIAS")).size.toString()))
            "PinSet" -> sendPin(request, alias)
            "VerifyPinSet" -> verifyPin(request)
            "UserRequestCollectionSet" -> {
                val session = rows("PinSet").firstOrNull { it.str("SESSION_ID") == request.str("ZZSessionID") && it.str("STATUS") == "VERIFIED" }
                    ?: throw error(400, "ZIW/004", "Ověření PIN kódem neproběhlo")
                link(request.str("ZZIwelcomeUser") ?: alias, listOf(session.str("BUSINESS_PARTNER")!!))
                d(obj("ContractID" to request.str("AccountID"), "MSG_WARNING" to ""))
            }
            "AccountSet" -> {
                val accounts = rows("AccountSet").filter { it.str("AccountID") in partners(alias) }
                if (request.str("ZzProcess") == "CNDTN") accounts.forEach { it.addProperty("ZzTermCond", "X") }
                accounts.filter { it.str("AccountID") == request.str("AccountID") }.forEach { account ->
                    listOf("ZsContactEmail", "ZsContactTel").forEach { if (request.str(it) != null) account.add(it, request[it]) }
                }
                list(accounts)
            }
            "UserDeleteSet" -> {
                db.getAsJsonArray("users").remove(user(request.str("ZZIwelcomeUser")))
                list(emptyList())
            }
            "MigrationSet" -> {
                login(exchange)
                val filter = query["\$filter"] ?: ""
                val accounts = Regex("AccountID eq '((?:[^']|'')*)'").findAll(filter).map { it.groupValues[1].replace("''", "'") }
                    .filter { id -> db.getAsJsonArray("legacyLogins").any { it.asJsonObject.str("userName") == id } }.toList()
                link(Regex("ZZIwelcomeUser eq '((?:[^']|'')*)'").find(filter)?.groupValues?.get(1) ?: alias, accounts)
                d(obj("AccountIDs" to accounts))
            }
            "ReadingSet" -> readings(request, (listOf(request) + (request.getAsJsonArray("ZEablMassUploadSet")?.map { it.asJsonObject } ?: emptyList())).map {
                Reading(it.str("ContractID")!!, millis(it.str("DATUM") ?: it.str("DATE")), it.str("ZWSTAND") ?: "", it.str("ZWART") ?: "", it.str("ACTIVATION") == "true", it.str("DISP_DISTRIB") == "true")
            }, request.str("TEST") == "true", request.str("DELETE") == "true")
            "UploadReadingSet" -> readings(request, listOfNotNull(request.str("ZWSTAND"), request.str("ZWSTAND_NT")).mapIndexed { i, value ->
                Reading(request.str("VERTRAG")!!, millis(request.str("ADAT")), value, if (i == 0) "VT" else "NT", false, false)
            }, request.str("TEST") == "X", false)
            "NewMeterSet" -> {
                val contract = request.str("VERTRAG")!!
                val day = millis(request.str("DATUM"))
                val anlage = rows("ZPremSet").first { it.str("VERTRAG") == contract }.str("ANLAGE")
                rows("ZMeterHistorySet").filter { it.str("VERTRAG") == contract && millis(it.str("BIS")) > day }.forEach { it.addProperty("BIS", date(day)) }
                set("ZMeterHistorySet").add(obj("VERTRAG" to contract, "ANLAGE" to anlage, "METER_ID" to request.str("GERAET_EIN"), "AB" to date(day), "BIS" to date(253402214400000)))
                readings(request, listOfNotNull(request.str("ZWSTAND_EIN")?.let { Reading(contract, day, it, "VT", false, false) },
                    request.str("ZWSTAND_EIN_NT")?.let { Reading(contract, day, it, "NT", false, false) }), false, false, newMeter = true)
            }
            "ChangeDepositSet" -> {
                val view = rows("BillingViewSet").firstOrNull { it.str("VERTRAG") == request.str("ContractId") } ?: throw error(404, "ZBBP/001", "Zálohový plán nenalezen")
                val amount = request.str("BETRW_TOT")!!.toDouble()
                if (view.str("BBP_NO_MOD") == "X") throw error(400, "ZBBP/002", view.str("BBP_NO_MOD_MSG") ?: "Zálohy nelze změnit")
                if (amount < view.str("NEW_BBP_BETRW_MIN")!!.toDouble() || amount > view.str("NEW_BBP_BETRW_MAX")!!.toDouble())
                    throw error(400, "ZBBP/003", "Výše zálohy musí být mezi ${view.str("NEW_BBP_BETRW_MIN")} a ${view.str("NEW_BBP_BETRW_MAX")} Kč")
                view.getAsJsonObject("ZBBPSViewListSet").getAsJsonArray("results").map { it.asJsonObject }
                    .filter { millis(it.str("FAEDN")) >= millis(request.str("FAEDN_AB")) && it.str("STATUS") != "U" }
                    .forEach { for (field in listOf("BETRW_TOT", "OBETW")) it.addProperty(field, "%.2f".format(Locale.ROOT, amount)); it.addProperty("BETRW_UT", request.str("BETRW_UT")) }
                d(obj("MinVersion" to ""))
            }
            "ElkoSet" -> {
                val partner = request.str("Partner")
                rows("MarketingSet").filter { it.str("PARTNER") == partner }.forEach { it.addProperty("Z028", request.str("ElkoType")) }
                set("ElkoSet").removeAll { it.asJsonObject.str("Partner") == partner }
                set("ElkoSet").add(obj("ElkoType" to request.str("ElkoType"), "Partner" to partner, "ValidDateFrom" to date(now()), "ValidDateTo" to date(253402214400000)))
                d(obj("GUID" to null))
            }
            "TermsConditionsSet" -> { set("TermsSet").add(request); list(listOf(obj("URL" to "\${base}-/media/Files/app/app-op/OP_ELKO.pdf"))) }
            "DeviceSet" -> {
                val device = rows("DeviceSet").firstOrNull { it.str("GUID") != null && it.str("GUID") == request.str("GUID") }
                    ?: request.also { it.addProperty("GUID", UUID.randomUUID().toString()); set("DeviceSet").add(it) }
                request.entrySet().forEach { (field, value) -> device.add(field, value) }
                d(obj("GUID" to device.str("GUID")))
            }
            "RenameSet" -> {
                rows("ContractSet").filter { it.str("VSTELLE") == request.str("Vstelle") }.forEach { it.addProperty("VSTELLE_NAME", request.str("VstelleDescription")) }
                d(obj("GUID" to null))
            }
            "ChangeAddressSet" -> {
                val box = request.str("PO_BOX")
                if (listOf("CITY1", "POST_CODE").any { request.str(it).isNullOrBlank() } || box.isNullOrBlank() && listOf("STREET", "HOUSE_NUM1").any { request.str(it).isNullOrBlank() })
                    throw error(400, "ZADR/001", "Adresa není úplná")
                val contract = rows("ContractsSet").firstOrNull { it.str("CONTRACT_ID") == request.str("CONTRACT") } ?: throw error(404, "ZADR/002", "Smlouva nenalezena")
                if (request.str("TEST") != "X") contract.add("ZContractCorrAddr", obj(
                    "CORSTREET" to request.str("STREET"), "CORSTRNUMBER" to request.str("HOUSE_NUM1"), "CORSTREETNUM" to request.str("HOUSE_NUM2"),
                    "CORCITY" to request.str("CITY1"), "CORCITYPART" to request.str("CITY2"), "CORPOSTALCODE" to request.str("POST_CODE"),
                    "CORADDRESSALL" to "${if (box.isNullOrBlank()) "${request.str("STREET")} ${request.str("HOUSE_NUM1")}" else "P.O. Box $box"}, ${request.str("POST_CODE")} ${request.str("CITY1")}"))
                d(obj("MinVersion" to ""))
            }
            "CreateActivitySet" -> { set("ActivitySet").add(request); d(obj("MinVersion" to "")) }
            "TokenSet" -> d(obj("MinVersion" to db.getAsJsonObject("parameters").str("min_version")))
            else -> throw error(405, "NOT_ALLOWED", "$name nelze měnit")
        }
        // Every /sap/ request that is not a POST lands here and is answered as a read, so PUT,
        // MERGE and DELETE return data and change nothing. An OData v2 service updates or deletes
        // the addressed entity for those methods.
        return when (name) {
            "AccountSet" -> list(rows("AccountSet").filter { it.str("AccountID") in partners(alias) })
            "ElkoSet" -> list(rows("ElkoSet").filter { it.str("Partner") in partners(alias) })
            "DeviceRegistered" -> Reply(200, json(gson.toJsonTree(rows("DeviceSet").any { it.str("TOKEN") == query["TOKEN"] })))
            "OldSupplyPointSet" -> list(rows("ContractSet").filter { it.str("PARTNER_ID") == login(exchange) })
            "ConsumptionSet" -> list(rows("ContractSet").filter { it.str("SERVICE_GROUP") == "COMMODITY" }.mapNotNull { it.str("CONTRACT_ID") }.distinct()
                .filter { id -> query["\$filter"]?.let { Filter(it).matches(obj("ContractID" to id)) } ?: true }.map { consumption(it) })
            // with no partner's row (a user without business partners yet), the user's own row, no flag set
            "MarketingSet" -> list(rows("MarketingSet").filter { row -> query["\$filter"]?.let { Filter(it).matches(row) } ?: true }
                .ifEmpty { listOf(obj("ALIAS" to user(alias).str("preferred_username"))) })
            "PdfSet" -> {
                val key = keys(path)
                val row = find(sets.entrySet().map { it.value }, key["DocKey"]!!) ?: throw error(404, "ZDOC/001", "Dokument ${key["DocKey"]} neexistuje")
                val fileName = "${key["DocType"]}_${key["DocKey"]}.pdf"
                d(obj("FILENAME" to fileName, "CONTENT" to Base64.getEncoder().encodeToString(pdf(fileName, row.entrySet()
                    .filter { it.value.isJsonPrimitive }.map { "${it.key}: ${it.value.asString}" }))))
            }
            else -> {
                // A key written without its name, as Set('1'), or unquoted, as Set(Id=1), gives
                // keys no entry. The row match below then takes every row and returns the first,
                // whereas OData accepts both forms and addresses just that entity.
                val key = keys(path)
                // A set the data file lacks, $metadata among them, is added empty to the data by
                // set() and read as an empty list. An OData service answers an unknown set with
                // 404 and $metadata with its metadata document.
                val all = rows(if (name == "ZB2BPremViewSet") "ZPremSet" else name)
                // every row has each expanded set its entity set has, empty where there is nothing
                val expanded = all.flatMap { row -> row.entrySet().filter { it.value.isJsonObject && it.value.asJsonObject.has("results") }.map { it.key } }.toSet()
                // Of the query options only $filter is applied. $top, $skip, $orderby and $select
                // are ignored, and every expanded set is sent whether or not $expand names it,
                // while OData applies all of these.
                val found = all.filter { row -> key.all { row.str(it.key) == it.value } }
                    .filter { row -> query["\$filter"]?.let { Filter(it).matches(row) } ?: true }
                    .map { row -> row.deepCopy().apply { expanded.filter { !has(it) }.forEach { add(it, obj("results" to emptyList<Any>())) } } }
                if (path.contains("(")) d(found.firstOrNull() ?: throw error(404, "NOT_FOUND", "$path nenalezeno")) else list(found)
            }
        }
    }

    /** Set(Key='value',Other='value') → {Key=value, Other=value} */
    private fun keys(path: String) = Regex("(\\w+)='((?:[^']|'')*)'").findAll(path).associate { it.groupValues[1] to it.groupValues[2].replace("''", "'") }

    /** The shallowest object in the data holding the value in one of its fields: a document's own row before the rows that list it. */
    private fun find(elements: List<JsonElement>, value: String): JsonObject? {
        val objects = elements.flatMap { if (it.isJsonArray) it.asJsonArray.toList() else listOf(it) }.filter { it.isJsonObject }.map { it.asJsonObject }
        if (objects.isEmpty()) return null
        return objects.firstOrNull { row -> row.entrySet().any { it.value.isJsonPrimitive && it.value.asString == value } }
            ?: find(objects.flatMap { row -> row.entrySet().map { it.value } }, value)
    }

    /** The old (migrated) login in the Basic Authorization header, checked against legacyLogins. */
    private fun login(exchange: HttpExchange): String {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: ""
        return db.getAsJsonArray("legacyLogins").map { it.asJsonObject }.firstOrNull { basic(it, "userName") == header }?.str("userName")
            ?: throw error(401, "AUTH", "Neplatné přihlašovací údaje")
    }

    private fun link(alias: String?, partnerIds: List<String>) {
        val partners = user(alias).getAsJsonArray("partners")
        partnerIds.filter { id -> partners.none { it.asString == id } }.forEach { partners.add(it) }
    }

    private fun sendPin(request: JsonObject, alias: String?): Reply {
        val fields = listOf("BUSINESS_PARTNER", "VARIABLE_SYMBOL", "TAXNUM", "POD", "ISU_CONTRACT").filter { request.str(it) != null }
        val partner = rows("PartnerSet").firstOrNull { row -> fields.isNotEmpty() && fields.all { row.str(it) == request.str(it) } }
            ?: throw error(404, "ZIW/001", "Zákazník se zadanými údaji nebyl nalezen")
        val code = "%06d".format((Math.random() * 1000000).toInt())
        val session = obj("SESSION_ID" to request.str("SESSION_ID"), "ALIAS" to (request.str("ALIAS") ?: alias), "BUSINESS_PARTNER" to partner.str("BUSINESS_PARTNER"),
            "RECIPIENT" to partner.str("RECIPIENT"), "APPLICATION" to request.str("APPLICATION"), "STATUS" to "SENT")
        codes[session.str("SESSION_ID")!!] = code
        set("PinSet").add(session)
        outbox.add(obj("to" to partner.str("RECIPIENT"), "text" to "Váš ověřovací kód je $code", "SESSION_ID" to session.str("SESSION_ID")))
        println("backend: PIN $code sent to ${partner.str("RECIPIENT")} (session ${session.str("SESSION_ID")})")
        return d(obj("SESSION_ID" to session.str("SESSION_ID"), "RECIPIENT" to partner.str("RECIPIENT"), "BUSINESS_PARTNER" to partner.str("BUSINESS_PARTNER")))
    }

    private fun verifyPin(request: JsonObject): Reply {
        val session = rows("PinSet").firstOrNull { it.str("SESSION_ID") == request.str("SESSION_ID") && codes[it.str("SESSION_ID")] == request.str("AUTH_CODE") }
            ?: throw error(400, "ZIW/002", "Zadaný kód není platný")
        session.addProperty("STATUS", "VERIFIED")
        val partner = session.str("BUSINESS_PARTNER")
        // verifying the partner by PIN is how the customer accepts the terms for that partner
        if (request.str("APPLICATION") == "VERIFY_BP") rows("AccountSet").filter { it.str("AccountID") == partner }.forEach { it.addProperty("ZzTermCond", "X") }
        return list(rows("PartnerSet").filter { it.str("BUSINESS_PARTNER") == partner })
    }

    private class Reading(val contract: String, val day: Long, val value: String, val register: String, val activation: Boolean, val distributor: Boolean)

    /** Checks readings against the history; TEST only validates, DELETE removes the reading of that day. */
    private fun readings(request: JsonObject, readings: List<Reading>, test: Boolean, delete: Boolean, newMeter: Boolean = false): Reply {
        val history = set("SensorMixSet")
        var warning = ""
        for (reading in readings.distinctBy { it.register.ifEmpty { "VT" } }) {
            val register = reading.register.ifEmpty { "VT" }
            val sameDay = history.filter { val row = it.asJsonObject
                row.str("CONTRACT_ID") == reading.contract && row.str("ZWART")!!.ifEmpty { "VT" } == register && millis(row.str("DATUM")) / 86400000 == reading.day / 86400000 }
            if (delete) {
                if (sameDay.isEmpty()) throw error(404, "ZEABL/004", "Odečet k tomuto dni neexistuje")
                sameDay.forEach { history.remove(it) }
                continue
            }
            val value = reading.value.toDoubleOrNull() ?: throw error(400, "ZEABL/001", "Stav měřidla musí být číslo")
            if (reading.day > now() + 86400000) throw error(400, "ZEABL/002", "Datum odečtu nesmí být v budoucnosti")
            val last = history.map { it.asJsonObject }.filter { it.str("CONTRACT_ID") == reading.contract && it.str("ZWART")!!.ifEmpty { "VT" } == register && millis(it.str("DATUM")) < reading.day }
                .maxByOrNull { millis(it.str("DATUM")) }?.str("ZWSTAND")?.toDouble()
            if (!newMeter && last != null && value < last) throw error(400, "ZEABL/003", "Stav $register (${reading.value}) je nižší než poslední odečet (${"%.0f".format(Locale.ROOT, last)})")
            val consumption = if (newMeter || last == null) 0.0 else value - last
            if (consumption > db.getAsJsonObject("limits")["readingWarning"].asDouble)
                warning = "Spotřeba ${"%.0f".format(Locale.ROOT, consumption)} od posledního odečtu je neobvykle vysoká, zkontrolujte prosím stav."
            if (test) continue
            sameDay.forEach { history.remove(it) }
            history.add(obj("CONTRACT_ID" to reading.contract, "DATUM" to date(reading.day), "ZWSTAND" to reading.value, "ZWART" to reading.register, "ABLTYP" to "Z",
                "VERBR" to "%.0f".format(Locale.ROOT, consumption), "ACTIVATION" to reading.activation, "DIST_DISPATCHED" to reading.distributor, "SCHAEKZ" to false))
            rows("ZEvalAblPortalSet").filter { it.str("VERTRAG") == reading.contract }.forEach { it.addProperty("MR_EXISTS", "X") }
        }
        return Reply(201, json(obj("d" to obj("ContractID" to (request.str("ContractID") ?: request.str("VERTRAG")), "MSG_WARNING" to warning))))
    }

    /**
     * A commodity contract's consumption: its stored row, with what the row lacks computed from the contract's
     * readings (SensorMixSet), deposits (BillingViewSet) and bills (BillsViewSet). Without a stored period, the
     * period is the year, counted from the day of the contract's first reading, that holds its latest reading.
     */
    private fun consumption(contract: String): JsonObject {
        val row = rows("ConsumptionSet").firstOrNull { it.str("ContractID") == contract }?.deepCopy() ?: obj("ContractID" to contract)
        val readings = rows("SensorMixSet").filter { it.str("CONTRACT_ID") == contract }.sortedBy { millis(it.str("DATUM")) }
        val deposits = rows("BillingViewSet").filter { it.str("VERTRAG") == contract }.flatMap { it.getAsJsonObject("ZBBPSViewListSet").getAsJsonArray("results").map { d -> d.asJsonObject } }
        val bills = rows("BillsViewSet").filter { it.str("VERTRAG") == contract }
        fun day(ms: Long) = LocalDate.ofEpochDay(Math.floorDiv(ms, 86400000L))
        fun ms(day: LocalDate) = day.toEpochDay() * 86400000L
        fun sum(rows: List<JsonObject>, field: String) = rows.sumOf { it.str(field)!!.toDouble() }
        fun amount(value: Double) = "%.2f".format(Locale.ROOT, value)
        fun results(rows: List<JsonObject>) = obj("results" to rows)
        val first = day(readings.firstOrNull()?.let { millis(it.str("DATUM")) } ?: now())
        val start = first.plusYears(ChronoUnit.YEARS.between(first, day(readings.lastOrNull()?.let { millis(it.str("DATUM")) } ?: now())))
        val begin = row.str("Begabrpe")?.let { millis(it) } ?: ms(start)
        val end = row.str("Endabrpe")?.let { millis(it) } ?: ms(start.plusYears(1).minusDays(1))
        // a reading day's consumption since the reading before, per register ("R"), then the estimate to the period's
        // end ("S") at the average daily consumption between the period's first and last reading
        fun days(from: Long, to: Long) = readings.filter { millis(it.str("DATUM")) in from..to }.groupBy { it.str("DATUM")!! }.map { (datum, day) ->
            val vt = sum(day.filter { it.str("ZWART") != "NT" }, "VERBR")
            val nt = sum(day.filter { it.str("ZWART") == "NT" }, "VERBR")
            obj("Date" to datum, "Verbr" to amount(vt + nt), "VERBR_VT" to amount(vt), "VERBR_NT" to amount(nt), "Vertyp" to "R")
        }
        val actual = days(begin, end)
        val last = actual.lastOrNull()?.let { millis(it.str("Date")) } ?: end
        val estimate = if (actual.size < 2 || last >= end) emptyList() else {
            val used = actual.drop(1)
            val left = sum(used, "Verbr") / (last - millis(actual.first().str("Date"))) * (end - last)
            val vt = if (sum(used, "Verbr") == 0.0) 1.0 else sum(used, "VERBR_VT") / sum(used, "Verbr")
            listOf(obj("Date" to date(end), "Verbr" to amount(left), "VERBR_VT" to amount(left * vt), "VERBR_NT" to amount(left * (1 - vt)), "Vertyp" to "S"))
        }
        mapOf("Begabrpe" to date(begin), "Endabrpe" to date(end), "VerbrTotal" to "%.0f".format(Locale.ROOT, sum(actual, "Verbr")),
            "BetwrtTotal" to amount(sum(bills.filter { millis(it.str("ENDABRPE")) in begin..end }, "OBETW")),
            "BETRW_BBP_FAEL" to amount(sum(deposits.filter { it["PAYED"]?.asBoolean == false && millis(it.str("FAEDN")) < now() }, "OBETW")),
            "ZConsumptionDayActSet" to results(actual + estimate),
            "ZConsumptionDayPrevSet" to results(days(ms(day(begin).minusYears(1)), begin - 1)),
            "ZConsumptionABLListSet" to results(readings.filter { millis(it.str("DATUM")) in begin..end }
                .map { obj("Date" to it.str("DATUM"), "Zwart" to it.str("ZWART"), "Zwstand" to it.str("ZWSTAND"), "Abltyp" to it.str("ABLTYP")) }),
            "ZConsumptionAddInfoSet" to results(listOf(obj("CALC_CONS_ART_EVAL" to "A"))),
            "ZConsumptionBBPMonthSet" to results(deposits.filter { millis(it.str("FAEDN")) in begin..end }
                .map { obj("Ab" to it.str("FAEDN"), "Bis" to it.str("FAEDN"), "Betrw" to it.str("BETRW_TOT"), "Herkunft" to "", "Vertyp" to "") }),
            "ZConsumptionBBPOldSet" to results(deposits.filter { millis(it.str("FAEDN")) < begin }),
            "ZConsumptionBillMonthSet" to results(bills.filter { millis(it.str("ENDABRPE")) in begin..end }
                .map { obj("Ab" to it.str("BEGABRPE"), "Bis" to it.str("ENDABRPE"), "Betrw" to it.str("BETRW_TOT"), "Herkunft" to "", "Vertyp" to "") }),
            "ZConsumptionInvoiceSet" to results(bills.map { bill -> obj("ContractID" to contract, *listOf("OPBEL", "FAEDN", "BETRW_TOT", "BEGABRPE", "ENDABRPE").map { it to bill.str(it) }.toTypedArray(), "PAYED" to bill["PAYED"]) })
        ).forEach { (field, value) -> if (!row.has(field)) row.add(field, gson.toJsonTree(value)) }
        return row
    }

    private fun createOrder(request: JsonObject): Reply {
        val order = obj("orderId" to UUID.randomUUID().toString().take(20).uppercase(), "extOrderId" to request.str("extOrderId"), "DOC_TYPE" to request.str("DOC_TYPE"), "FAEDN" to request.str("FAEDN"),
            "totalAmount" to request.str("totalAmount"), "description" to request.str("description"), "continueUrl" to request.str("continueUrl"), "status" to "NEW")
        set("OrderSet").add(order)
        return Reply(200, json(obj("MT_CreateOrder_Response" to obj("orderId" to order.str("orderId"), "extOrderId" to order.str("extOrderId"),
            "redirectUri" to "${base}payu/pay/${order.str("orderId")}", "status" to obj("statusCode" to "SUCCESS", "code" to "0")))))
    }

    private fun order(path: String) = rows("OrderSet").firstOrNull { it.str("orderId") == path.substringAfterLast("/") }
        ?: throw error(404, "ORDER_NOT_FOUND", "Platba nenalezena")

    /** The payment page: GET shows it, POST pays (the paid document is marked, a received payment added) and returns to the shop. */
    private fun pay(order: JsonObject, post: Boolean): Reply {
        val amount = "%.2f".format(Locale.ROOT, order.str("totalAmount")!!.toDouble() / 100)
        if (!post) return Reply(200, ("<html><body><h1>Platba $amount Kč</h1><p>VS ${order.str("description")}</p>" +
            "<form method='post'><button name='pay' value='1'>Zaplatit</button></form></body></html>").toByteArray(), "text/html; charset=utf-8")
        if (order.str("status") == "NEW") {
            order.addProperty("status", "COMPLETED")
            val paid = db.getAsJsonObject("paid").let { it.getAsJsonObject(order.str("DOC_TYPE")) ?: it.getAsJsonObject("default") }
            var partner: String? = null
            fun mark(element: JsonElement) {
                if (element.isJsonArray) element.asJsonArray.forEach { mark(it) }
                if (!element.isJsonObject) return
                val row = element.asJsonObject
                if (listOf("OPBEL", "ZZDUNKEY", "ARCHIVE_DOC_KEY").any { row.str(it) == order.str("extOrderId") }) {
                    // An agreement's order pays its instalment of the order's due date (yyyy-MM-dd, as the app sends it).
                    val targets = row.getAsJsonObject("ZInstPlnItemsSet")?.getAsJsonArray("results")?.map { it.asJsonObject }
                        ?.filter { SimpleDateFormat("yyyy-MM-dd").format(millis(it.str("FAEDN"))) == order.str("FAEDN") } ?: listOf(row)
                    targets.forEach { target -> paid.entrySet().forEach { (field, value) -> if (target.has(field)) target.add(field, value) } }
                    partner = partner ?: row.str("GPART") ?: row.str("PARTNER_ID")
                }
                row.entrySet().forEach { mark(it.value) }
            }
            mark(sets)
            set("ReceivedPaymentSet").add(obj("GPART" to partner, "ZZVARS" to order.str("description"), "PAYDT" to date(now()), "BETRW" to amount, "HTEXT" to "Platba kartou"))
        }
        return Reply(302, ByteArray(0), location = "${order.str("continueUrl")}?orderId=${order.str("orderId")}")
    }

    private fun suggest(request: JsonObject): Reply {
        val text = request.getAsJsonObject("values").str("STREET_AND_NUMBER") ?: ""
        val found = db.getAsJsonArray("addresses").map { it.asJsonObject }.filter { it.str("WHOLE_ADDRESS")!!.contains(text, true) }
        return Reply(200, json(obj("resultCode" to "OK", "suggestions" to found.take(request["limit"].asInt).map { obj("id" to it.str("ID"), "values" to it) })))
    }

    private fun validate(request: JsonObject): Reply {
        val found = db.getAsJsonArray("addresses").map { it.asJsonObject }.filter { it.str("WHOLE_ADDRESS").equals(request.getAsJsonObject("values").str("WHOLE_ADDRESS"), true) }
        return Reply(200, json(obj("resultCode" to if (found.isEmpty()) "NOT_FOUND" else "OK", "result" to obj("id" to request.str("id"), "addresses" to found.map { obj("values" to it) }))))
    }

    /** The Czech QR payment (SPD) of the query as a PNG. */
    private fun qr(query: Map<String, String>): Reply {
        val account = listOfNotNull(query["accountPrefix"], query["accountNumber"]).joinToString("-") + "/" + query["bankCode"]
        val matrix = QRCodeWriter().encode("SPD*1.0*ACC:$account*AM:${query["amount"]}*CC:${query["currency"]}*X-VS:${query["vs"]}", BarcodeFormat.QR_CODE, 300, 300)
        return png(300) { x, y -> if (matrix[x, y]) 0 else 0xFFFFFF }
    }

    /** A square PNG; service and banner images are plain squares in a colour of their own. */
    private fun png(size: Int, color: (Int, Int) -> Int): Reply {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, color(x, y))
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    /** A one-page PDF 1.4 with the title and the lines as text. */
    private fun pdf(title: String, lines: List<String>): ByteArray {
        val text = (listOf(title) + lines).take(40).mapIndexed { i, line ->
            "BT /F1 ${if (i == 0) 16 else 10} Tf 50 ${790 - i * 18} Td (${line.replace(Regex("[^ -~]"), "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        }.joinToString("\n")
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** OData $filter: field eq 'text', joined by and/or, in parentheses; "()" matches nothing. */
    private class Filter(private val text: String) {
        private var i = 0
        private lateinit var row: JsonObject

        fun matches(row: JsonObject): Boolean {
            this.row = row; i = 0
            return or()
        }

        private fun skip() { while (i < text.length && text[i] == ' ') i++ }
        private fun word(): String { skip(); val start = i; while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++; return text.substring(start, i) }
        private fun next(word: String): Boolean { skip(); return text.startsWith("$word ", i, true).also { if (it) i += word.length } }

        private fun or(): Boolean { var value = and(); while (next("or")) value = and() or value; return value }
        private fun and(): Boolean { var value = term(); while (next("and")) value = term() and value; return value }
        private fun term(): Boolean {
            skip()
            if (text[i] == '(') {
                i++; skip()
                if (text[i] == ')') { i++; return false }
                return or().also { skip(); i++ }
            }
            val field = word()
            // The operator is skipped unread, so ne, gt, lt and every other OData comparison
            // operator act as eq here, whereas OData compares by each operator's own meaning.
            word() // eq
            // A literal is read only as quoted text. An unquoted number or boolean, which OData
            // allows, is not compared as a value, and when it stands at the end of the filter the
            // loop runs past the text and the request ends in a 500.
            skip(); i++
            val literal = StringBuilder()
            while (!(text[i] == '\'' && text.getOrNull(i + 1) != '\'')) { if (text[i] == '\'') i++; literal.append(text[i++]) }
            i++
            return row.str(field) == literal.toString()
        }
    }

    companion object {
        /** Starts the stand-in on the port of the setting innosvet.api.url (default 8089); args: [port] [data file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: Regex(":(\\d+)").find(System.getProperty("innosvet.api.url", ""))?.groupValues?.get(1)?.toInt() ?: 8089
            val server = (if (args.size > 1) BackendServer(args[1]) else BackendServer()).start(port)
            println("backend stand-in listening on http://127.0.0.1:${server.address.port}/")
        }
    }
}
