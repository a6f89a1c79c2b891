/*
 * Boots a context, creates a developer with a password, a banned user, and a project Alpha on
 * which the developer gets read and update permissions. It then serves the context over HTTP and
 * asks /permissions/cache with different Basic credentials. The admin gets every permission key,
 * all global. No credentials and a banned user both get an empty array, and a wrong password gets
 * 401. The developer gets two permissions, each limited to Alpha.
 */
package jetbrains.youtrack.security

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.gaprest.serve
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PermissionsResourceTest {
    private fun get(port: Int, credentials: String?): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create("http://localhost:$port/permissions/cache"))
        // The Authorization header is added only when credentials are given. They are sent as
        // Base64 of "login:password".
        credentials?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun json(response: HttpResponse<String>): JsonNode = ObjectMapper().readTree(response.body())

    @Test
    fun `permissions cache is served per signed-in user`() {
        bootFresh().use { context ->
            transactional {
                val admin = userNamed("admin")
                // A password is set so the developer and the banned user can sign in with Basic
                // credentials.
                val developer = newUser("developer").also { PasswordGenerator.setFor(it, "secret") }
                newUser("banned").also { PasswordGenerator.setFor(it, "secret"); it.banned = true }
                val project = newProject("Alpha", admin)
                grant(developer, newRole("Developer", Permission.READ_ISSUE, Permission.UPDATE_ISSUE), projectScope(project))
            }
            awaitJobs()
            // Port 0 lets the server choose a free port, which is then read back from its address.
            val server = serve(context, 0)
            try {
                val port = server.address.port
                val admin = json(get(port, "admin:admin"))
                assertEquals(Permission.values().map { it.key }.toSet(), admin.map { it["permission"]["key"].asText() }.toSet())
                assertEquals(setOf(true), admin.map { it["global"].asBoolean() }.toSet())
                // An anonymous request gets an empty array, not 401. Only the wrong password below
                // produces 401.
                assertEquals(0, json(get(port, null)).size())
                assertEquals(401, get(port, "admin:wrong").statusCode())
                assertEquals(0, json(get(port, "banned:secret")).size())
                val developer = json(get(port, "developer:secret"))
                // Entries are matched here on the permission's "id" field, while the admin check
                // above used "key".
                assertEquals(setOf("read-issue", "update-issue"), developer.map { it["permission"]["id"].asText() }.toSet())
                developer.forEach {
                    assertEquals(false, it["global"].asBoolean())
                    assertEquals(listOf("Alpha"), it["projects"].map { p -> p["name"].asText() })
                }
            } finally {
                // The server is stopped in finally, so a failed assertion does not leave it
                // running.
                server.stop(0)
            }
        }
    }
}
