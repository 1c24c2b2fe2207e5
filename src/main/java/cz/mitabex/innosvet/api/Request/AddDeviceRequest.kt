/*
 * Device registration body with APP_VERSION hard-coded outside the constructor.
 */
package cz.mitabex.innosvet.api.Request

class AddDeviceRequest(var DEVICE: String, var DEVICE_OS: String, var TOKEN: String, var GUID: String?, var BP: String) {
    var APP_VERSION: String? = "2.2.9"
}
