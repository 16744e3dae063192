// Stand-in for the PPG server: its six PHP endpoints, in memory, on 127.0.0.1.
package ppgserver

import com.google.gson.Gson
import com.sun.net.httpserver.*
import java.net.*
import java.time.Instant
import java.util.UUID
import okhttp3.MultipartReader
import okio.*

class PpgServer {
    private val gson = Gson()
    private val passwords = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, MutableList<Map<String, Any>>>()
    private val classes = listOf("Rest", "Walking", "Running").mapIndexed { i, name -> mapOf("id" to i + 1, "name" to name) }

    /** Starts serving and gives the base address. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val (code, reply) = route(ex, ex.requestURI.path.removePrefix("/"))
            val body = gson.toJson(reply).toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    private fun ok(vararg fields: Pair<String, Any>) = mapOf("status" to "ok", *fields)
    private fun fail(message: String) = mapOf("status" to "error", "message" to message)

    private fun route(ex: HttpExchange, path: String): Pair<Int, Map<String, Any>> {
        if (path == "ping.php") return 200 to ok("db" to 1, "time" to Instant.now().toString(), "app" to "ppg")
        if (path == "register.php" || path == "login.php") {
            val body = gson.fromJson(ex.requestBody.reader(), Map::class.java)
            val (name, email, password) = listOf("name", "email", "password").map { body[it] as? String ?: "" }
            return 200 to when {
                path == "login.php" -> if (password.isEmpty() || passwords[email] != password) fail("Invalid email or password")
                    else ok("token" to UUID.randomUUID().toString().also { tokens[it] = email })
                name.isBlank() || email.isBlank() || password.isEmpty() -> fail("Name, email and password are required")
                email in passwords -> fail("Email already registered")
                else -> ok().also { passwords[email] = password }
            }
        }
        val mine = sessions.getOrPut(tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to fail("Invalid or expired token")) { mutableListOf() }
        if (path == "classes.php") return 200 to ok("classes" to classes)
        if (path == "my_sessions.php") return 200 to ok("sessions" to mine.take(ex.requestURI.query?.substringAfter("limit=")?.toIntOrNull() ?: 50))
        val fields = mutableMapOf<String, String>()
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                fields[part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')] = part.body.readUtf8()
            }
        }
        val cls = classes.find { it["id"].toString() == fields["class_id"] } ?: return 200 to fail("Unknown class")
        if (fields["ppg_file"].isNullOrEmpty()) return 200 to fail("No PPG file")
        mine.add(0, mapOf("id" to sessions.values.sumOf { it.size } + 1, "filename" to fields["filename"]!!,
            "class_name" to cls["name"]!!, "duration_sec" to fields["duration_sec"]!!.toInt(), "created_at" to Instant.now().toString()))
        return 200 to ok("message" to "Uploaded")
    }
}
