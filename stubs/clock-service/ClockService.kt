/*
 * Stand-in for the clock service behind R.string.host, which can't be had here: an HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver and Gson) with exactly the endpoints ApiService calls,
 * its state in memory, seeded from seed.json beside this file. Face identification is a plain
 * stand-in: a photo identifies the staff member whose enrolled photo has the same bytes.
 */
package clockservice

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime

class ClockService(seed: File = File("stubs/clock-service/seed.json")) {

    class Staff(val staffCode: String, val account: String, var token: String? = null, var imageUrl: String? = null) {
        var enrolledFace: String? = null
    }

    class Device(val deviceId: String, val fields: Map<String, String>, var status: String)

    /** A clock-in or clock-out; fields are the request's form (device, location, actual time...). */
    class Record(val staffCode: String, val type: String, val time: String, val fields: Map<String, String>)

    private class Answer(val status: Int, val body: Any? = null)

    private val gson = Gson()
    private val seedData = gson.fromJson(seed.readText(), JsonObject::class.java)
    val companyAccessCode: String = seedData["companyAccessCode"].asString
    val staff = seedData["staff"].asJsonArray.map { gson.fromJson(it, Staff::class.java) }.associateBy { it.staffCode }
    val locations = seedData["locations"].asJsonArray.map { it.asString }
    val images = mutableMapOf<String, ByteArray>()
    val devices = mutableMapOf<String, Device>()
    val records = mutableListOf<Record>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { exchange -> synchronized(this@ClockService) { reply(exchange, answer(exchange)) } }
        start()
    }
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    fun isClockedIn(staffCode: String) = records.lastOrNull { it.staffCode == staffCode }?.type == "clock-in"

    private fun answer(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path.removePrefix("/api/")
        if (exchange.requestMethod == "GET") {
            return when {
                path.startsWith("employee/") -> staff[path.removePrefix("employee/")]
                    ?.takeIf { exchange.requestURI.query == "companyAccessCode=$companyAccessCode" }
                    ?.let { Answer(200, mapOf("data" to mapOf("staffCode" to it.staffCode, "account" to it.account, "token" to it.token))) }
                    ?: Answer(404, message("Unknown staff code"))
                path == "locations" -> Answer(200, mapOf("data" to locations.map { mapOf("name" to it) }))
                path == "about" -> Answer(200, "Clock service of $companyAccessCode: ${staff.size} staff, " +
                        "${locations.size} job locations, ${records.size} attendance records")
                else -> Answer(404, message("No such endpoint"))
            }
        }
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (path == "upload") {
            val image = multipartFile(body, contentType.substringAfter("boundary=")) ?: return Answer(400, message("No image"))
            val imageUrl = "https://clock-service.example/api/images/${sha256(image)}.jpg"
            images[imageUrl] = image
            return Answer(200, mapOf("imageUrl" to imageUrl))
        }
        val form = String(body).split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val member = form["staffCode"]?.let { staff[it] }
        if (path != "device/login" && form["companyAccessCode"].let { it != null && it != companyAccessCode }) {
            return Answer(403, message("Unknown company"))
        }
        return when (path) {
            "device/register" -> {
                devices[form.getValue("deviceId")] = Device(form.getValue("deviceId"), form, "pending")
                Answer(201, message("Device registered, waiting for approval"))
            }
            "device/login" -> {
                if (form["companyAccessCode"] != companyAccessCode || form["jobLocation"] !in locations) {
                    Answer(200, mapOf("success" to false))
                } else {
                    devices[form.getValue("deviceId")] = Device(form.getValue("deviceId"), form, "approved")
                    Answer(200, deviceAnswer(devices.getValue(form.getValue("deviceId"))))
                }
            }
            "device/verify" -> devices[form["deviceId"]]?.let { Answer(200, deviceAnswer(it)) }
                ?: Answer(404, message("Unknown device"))
            "employee/clockin/automatic", "employee/clockout/automatic" -> {
                val face = images[form["imageUrl"]]?.let { sha256(it) }
                staff.values.firstOrNull { face != null && it.enrolledFace == face }
                    ?.let { attend(it.staffCode, path.substringAfter("employee/").substringBefore("/"), form) }
                    ?: Answer(404, message("Face not recognised"))
            }
            else -> if (member == null) Answer(404, message("Unknown staff code")) else when (path) {
                "azure/person_id" -> Answer(202, message("Person id stored")).also { member.token = form["personId"] }
                "image/update" -> Answer(202, message("Photo stored")).also { member.imageUrl = form["imageUrl"] }
                "employee/enroll" -> images[form["imageUrl"]]?.let {
                    member.enrolledFace = sha256(it)
                    Answer(202, message("${member.account} enrolled"))
                } ?: Answer(400, message("Unknown image"))
                "clockin" -> if (member.token == null || form["personId"] != member.token) {
                    Answer(403, message("Person id does not match ${member.staffCode}"))
                } else attend(member.staffCode, "clockin", form)
                "employee/clockin", "offline/clockin" -> attend(member.staffCode, "clockin", form)
                "employee/clockout", "clockout", "offline/clockout" -> attend(member.staffCode, "clockout", form)
                "verify_clock" -> Answer(if (isClockedIn(member.staffCode)) 200 else 204)
                else -> Answer(404, message("No such endpoint"))
            }
        }
    }

    /** Clock-in while clocked in, and clock-out while not, are refused. */
    private fun attend(staffCode: String, task: String, form: Map<String, String>): Answer {
        val member = staff.getValue(staffCode)
        val type = if (task == "clockin") "clock-in" else "clock-out"
        if (isClockedIn(staffCode) == (type == "clock-in")) {
            return Answer(409, message("${member.account} is ${if (type == "clock-in") "already" else "not"} clocked in"))
        }
        val time = form["actualTimeIn"] ?: form["actualTimeOut"] ?: LocalDateTime.now().withNano(0).toString()
        records.add(Record(staffCode, type, time, form))
        return Answer(202, message("${member.account} ($staffCode): $type recorded at $time"))
    }

    private fun deviceAnswer(device: Device) = mapOf(
        "success" to (device.status == "approved"),
        "device" to mapOf(
            "companyAccessCode" to device.fields["companyAccessCode"],
            "userName" to (device.fields["username"] ?: device.fields["account"]),
            "jobLocation" to device.fields["jobLocation"]
        ),
        "data" to mapOf("status" to device.status)
    )

    private fun message(text: String) = mapOf("message" to text)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The bytes of the first file part of a multipart/form-data body. */
    private fun multipartFile(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun reply(exchange: HttpExchange, answer: Answer) {
        val bytes = when (answer.body) {
            null -> ByteArray(0)
            is String -> answer.body.toByteArray()
            else -> gson.toJson(answer.body).toByteArray()
        }
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
