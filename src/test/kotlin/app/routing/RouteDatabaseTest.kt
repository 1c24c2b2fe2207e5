/*
 * Checks that RouteDatabase remembers a failed OkHttp route and forgets it again after
 * removeFailedRoute.
 */
package app.routing

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import javax.net.SocketFactory
import okhttp3.Address
import okhttp3.Authenticator
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Protocol
import okhttp3.Route
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteDatabaseTest {
    @Test
    fun recordsAndForgetsAFailedRoute() {
        // A plain HTTP/1.1 cleartext address with no TLS settings; createUnresolved below avoids a
        // DNS lookup.
        val address = Address("localhost", 8080, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
            Authenticator.NONE, null, listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault())
        val route = Route(address, Proxy.NO_PROXY, InetSocketAddress.createUnresolved("localhost", 8080))
        val database = RouteDatabase()

        database.addFailedRoute(route)
        assertTrue(database.containsFailedRoute(route))

        database.removeFailedRoute(route)
        assertFalse(database.containsFailedRoute(route))
    }
}
