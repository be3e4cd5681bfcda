// Stands in for the account and firmware server that RestApi talks to (its "smart_lamp" API).
// A small HTTP server on 127.0.0.1 (any free port) that does the work itself from what it is given:
// - GET  api/configs   lists the lamp firmwares (one per hardware version) and the pen-cap firmware
//                      added to it, each with a download URL back to this server, which serves the bytes;
// - POST api/sendSMS   makes a random 6-digit auth code for the mobile number ("sent" to authCodeFor);
// - POST api/signUp    creates the user when the code is right, the passwords match and the number is new;
// - POST api/login     answers the user's information for the right password;
// - POST api/forgetPwd sets a new password when the code is right and the passwords match.
// Users live in memory. Refusals answer 4xx with an ErrorResponse JSON (status, exception, message).
package com.braroto.tovinapp.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountServer {

    class User(val id: Int, val mobile: String, var password: String, val nickName: String, var accessToken: String = "")

    private class Firmware(val id: Int, val hardwareVersion: Int, val versionNo: String, val bytes: ByteArray)

    private class Refused(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private var nextId = 1

    val users = ConcurrentHashMap<String, User>()
    val authCodes = ConcurrentHashMap<String, String>()
    /** "METHOD path?query" of every request served, in order. */
    val requestLog: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val lampFirmwares = ConcurrentHashMap<Int, Firmware>()
    private var pencapFirmware: Firmware? = null

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/smart_lamp/"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    companion object {
        /** The one server of this run, started on first use, with RestApi's setting pointed at it. */
        val shared: AccountServer by lazy {
            AccountServer().start().also { System.setProperty("restapi.baseUrl", it.baseUrl) }
        }
    }

    fun start(): AccountServer {
        server.start()
        return this
    }

    @Synchronized
    fun addLampFirmware(hardwareVersion: Int, versionNo: String, bytes: ByteArray) {
        lampFirmwares[hardwareVersion] = Firmware(nextId++, hardwareVersion, versionNo, bytes)
    }

    @Synchronized
    fun setPencapFirmware(versionNo: String, bytes: ByteArray) {
        pencapFirmware = Firmware(nextId++, 0, versionNo, bytes)
    }

    @Synchronized
    fun addUser(mobile: String, password: String, nickName: String): User {
        val user = User(nextId++, mobile, password, nickName)
        users[mobile] = user
        return user
    }

    fun authCodeFor(mobile: String): String? = authCodes[mobile]

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            requestLog.add(exchange.requestMethod + " " + exchange.requestURI)
            val post = exchange.requestMethod == "POST"
            when {
                exchange.requestMethod == "GET" && path.endsWith("/api/configs") -> sendJson(exchange, 200, configs())
                exchange.requestMethod == "GET" && path.contains("/firmware/") -> sendFirmware(exchange, path.substringAfterLast("/"))
                post && path.endsWith("/api/sendSMS") -> sendJson(exchange, 200, sendSms(multipart(exchange)))
                post && path.endsWith("/api/signUp") -> sendJson(exchange, 200, signUp(multipart(exchange)))
                post && path.endsWith("/api/login") -> sendJson(exchange, 200, login(multipart(exchange)))
                post && path.endsWith("/api/forgetPwd") -> sendJson(exchange, 200, forgetPwd(multipart(exchange)))
                else -> throw Refused(404, "接口不存在")
            }
        } catch (e: Refused) {
            val exception = when (e.status) { 401 -> "UnauthorizedException"; 404 -> "NotFoundException"; else -> "BadRequestException" }
            sendJson(exchange, e.status, mapOf("status" to e.status, "exception" to exception, "message" to e.message))
        } catch (e: Exception) {
            sendJson(exchange, 500, mapOf("status" to 500, "exception" to e.javaClass.simpleName, "message" to "服务器错误"))
        }
    }

    @Synchronized
    private fun configs(): Map<String, Any> {
        val lamps = lampFirmwares.values.sortedBy { it.hardwareVersion }.map { firmwareJson(it) }
        val pencaps = listOfNotNull(pencapFirmware).map { firmwareJson(it) }
        return mapOf("lampFirmwares" to lamps, "lampSmartPensTest" to pencaps)
    }

    private fun firmwareJson(firmware: Firmware) = mapOf(
        "id" to firmware.id,
        "versionNo" to firmware.versionNo,
        "hardwareVersion" to firmware.hardwareVersion,
        "downloadUrl" to baseUrl + "firmware/" + firmware.id
    )

    @Synchronized
    private fun sendFirmware(exchange: HttpExchange, id: String) {
        val firmware = (lampFirmwares.values + listOfNotNull(pencapFirmware)).firstOrNull { it.id.toString() == id }
                ?: throw Refused(404, "固件不存在")
        send(exchange, 200, "application/octet-stream", firmware.bytes)
    }

    private fun sendSms(form: Map<String, String>): Map<String, Any> {
        val mobile = form["mobileNo"] ?: ""
        val code = String.format("%06d", random.nextInt(1000000))
        authCodes[mobile] = code
        println("AccountServer: SMS to $mobile: auth code $code")
        return mapOf("status" to 200, "message" to "验证码已发送")
    }

    @Synchronized
    private fun signUp(form: Map<String, String>): Map<String, Any> {
        val mobile = form["mobileNo"] ?: ""
        checkCodeAndPasswords(mobile, form)
        if (users.containsKey(mobile)) throw Refused(400, "手机号已注册")
        val user = addUser(mobile, form["enterPwd"] ?: "", form["nickName"] ?: "")
        authCodes.remove(mobile)
        return userJson(user)
    }

    @Synchronized
    private fun login(form: Map<String, String>): Map<String, Any> {
        val user = users[form["mobileNo"] ?: ""] ?: throw Refused(400, "用户不存在")
        if (user.password != form["enterPwd"]) throw Refused(401, "密码错误")
        return userJson(user)
    }

    @Synchronized
    private fun forgetPwd(form: Map<String, String>): Map<String, Any> {
        val mobile = form["mobileNo"] ?: ""
        val user = users[mobile] ?: throw Refused(400, "用户不存在")
        checkCodeAndPasswords(mobile, form)
        user.password = form["enterPwd"] ?: ""
        authCodes.remove(mobile)
        return userJson(user)
    }

    private fun checkCodeAndPasswords(mobile: String, form: Map<String, String>) {
        val code = authCodes[mobile]
        if (code == null || code != form["authCode"]) throw Refused(400, "验证码错误")
        if (form["enterPwd"] != form["confirmPwd"]) throw Refused(400, "两次输入的密码不一致")
    }

    private fun userJson(user: User): Map<String, Any> {
        user.accessToken = UUID.randomUUID().toString().replace("-", "")
        return mapOf(
            "id" to user.id,
            "accessToken" to user.accessToken,
            "mobileNumber" to user.mobile,
            "avatar" to "",
            "nickName" to user.nickName
        )
    }

    /** Reads a multipart/form-data body: each part's name (from Content-Disposition) and its text. */
    private fun multipart(exchange: HttpExchange): Map<String, String> {
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (!contentType.startsWith("multipart/form-data")) throw Refused(400, "请求格式错误")
        val boundary = contentType.substringAfter("boundary=").substringBefore(";").trim('"', ' ')
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val form = HashMap<String, String>()
        for (part in body.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            form[name] = String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        return form
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
        send(exchange, status, "application/json; charset=UTF-8", json.toJson(body).toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
