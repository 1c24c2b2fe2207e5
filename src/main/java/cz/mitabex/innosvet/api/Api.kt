/*
 * Builds the Retrofit service lazily on the first get() and caches it until clear(). Every request
 * passes an interceptor that reads the preferred_username attribute at send time and adds it as
 * the X-Alias header.
 */
package cz.mitabex.innosvet.api

import com.amazonaws.mobile.client.AWSMobileClient
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the one ApiService of the signed-in session; clear() drops it at log-out.
 */
object Api {
    private var service: ApiService? = null

    /** The backend's address is a setting (system property innosvet.api.url); the default is the local stand-in. */
    fun baseUrl(): String = System.getProperty("innosvet.api.url", "http://127.0.0.1:8089/")

    /** The other web hosts the app reads from are reached at the same path on the backend's address. */
    fun localUrl(url: String) = url.replaceFirst(Regex("^https?://[^/]+/"), baseUrl())

    /**
     * After clear(), the next get() builds a new client and service, reading the base URL property
     * again.
     */
    fun get(): ApiService = service ?: ApiService(
        Retrofit.Builder().baseUrl(baseUrl()).addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                // the signed-in user, as the backend knows it (no session: no header)
                val alias = runCatching { AWSMobileClient.getInstance().userAttributes["preferred_username"] }.getOrNull()
                // The alias is read per request, so a cached service follows whoever is signed in.
                // Any failure reading it just omits the header.
                chain.proceed(if (alias == null) chain.request() else chain.request().newBuilder().header("X-Alias", alias).build())
            }.build())
            .build().create(SapApi::class.java)
    ).also { service = it }

    fun clear() {
        service = null
    }
}
