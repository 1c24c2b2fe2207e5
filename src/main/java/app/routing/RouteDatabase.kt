/*
 * Records failed routes in an insertion-ordered set. Each method is synchronized on the instance,
 * so threads can add, remove and query concurrently.
 */
package app.routing

import okhttp3.Route

/**
 * Set of routes that have failed.
 */
class RouteDatabase {
    private val failedRoutes: MutableSet<Route> = LinkedHashSet()

    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        // Adding a route that is already present leaves the set unchanged.
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun containsFailedRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
