// Stand-in for the host's REST serving and sign-in: Jersey on the JDK's HTTP server, each request in a transaction.
package jetbrains.youtrack.gaprest

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.signedInUser
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.security.gaprest.PermissionsResource
import jetbrains.youtrack.spring.runtime.boot
import kotlinx.dnq.query.asSequence
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ContainerFactory
import org.springframework.context.ApplicationContext

/** Serves the module's PermissionsResource bean on localhost; port 0 picks a free port. */
fun serve(context: ApplicationContext, port: Int): HttpServer {
    val config = ResourceConfig().register(context.getBean(PermissionsResource::class.java)).register(JacksonFeature::class.java)
    val container = ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, config)
    return HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> transientEntityStore.transactional { signIn(exchange)?.let { serveAs(it, exchange, container) } } }
        start()
    }
}

/** HTTP Basic credentials checked against the stored password; guest without credentials, null (and 401) otherwise. */
private fun signIn(exchange: HttpExchange): XdUser? {
    val header = exchange.requestHeaders.getFirst("Authorization")
    val (login, password) = if (header == null) "guest" to null
    else String(Base64.getDecoder().decode(header.removePrefix("Basic ").trim())).split(":", limit = 2).let { it[0] to it.getOrNull(1) }
    val user = XdUser.all().asSequence().firstOrNull { it.login == login }
    if (user != null && (password == null && header == null || password != null && PasswordGenerator.matches(user, password))) return user
    exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"security\"")
    exchange.sendResponseHeaders(401, -1)
    exchange.close()
    return null
}

private fun serveAs(user: XdUser, exchange: HttpExchange, container: JdkHttpHandlerContainer) {
    signedInUser.set(user)
    try {
        container.handle(exchange)
    } finally {
        signedInUser.remove()
    }
}

/** Boots on a fresh in-memory store and serves until stopped; the port is the first argument or the "port" property. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("port", 8080)
    val server = serve(boot(), port)
    println("Serving http://localhost:${server.address.port}/permissions/cache")
}
