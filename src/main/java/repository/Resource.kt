/*
 * Pairs an optional value with a status code; instances come from the companion factories, and
 * error attaches its exception afterwards through withException.
 */
package repository

/**
 * A generic class that holds a value with its loading status.
 */
data class Resource<out T>(val status: Int, val data: T?) {
     /**
      * Declared outside the constructor, so equals, hashCode and copy ignore it.
      */
     var exception: Exception? = null
        private set

    private fun withException(exception: Exception): Resource<T> {
        this.exception = exception
        return this
    }

    companion object {
        fun <T> success(data: T): Resource<T> {
            return Resource(SUCCESS, data)
        }

        fun <T> error(exception: Exception): Resource<T> {
            return Resource<T>(ERROR, null).withException(exception)
        }

        fun <T> loading(data: T? = null): Resource<T> {
            return Resource(LOADING, data)
        }
    }

    val isSuccess get() = status == SUCCESS
    val isLoading get() = status == LOADING
    val isError get() = status == ERROR
}

/**
 * File-private, so other files test status through isSuccess, isLoading and isError.
 */
private const val SUCCESS = 1
private const val LOADING = 0
private const val ERROR = -1
