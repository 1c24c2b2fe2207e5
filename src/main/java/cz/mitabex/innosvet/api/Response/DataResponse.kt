/*
 * Holds a body of news messages and banners and filters both against the user's contracts and
 * customer flag. Body is an inner class, so each Body belongs to a DataResponse instance.
 */
package cz.mitabex.innosvet.api.Response

class DataResponse {
    inner class Body {
        var Timestamp: Long = 0
        var News: List<Message>? = null
        var Banners: List<Banner>? = null

        /**
         * Returns the first banner, in list order, whose isValid accepts the given contracts and
         * flag; null when Banners is null or none pass.
         */
        fun getFirstValidBanner(supplypoints: List<Contract>, isCustomer: Boolean): Banner? {
            if (Banners == null) {
                return null
            }

            for (banner in Banners!!) {
                if (banner.isValid(supplypoints, isCustomer)) {
                    return banner
                }
            }

            return null
        }

        /**
         * Null News gives null, while a list where nothing passes gives an empty list; a message
         * is kept only if its isValid is true and Segment.isForCurrentUsers accepts its Segments.
         */
        fun getValidMessages(contracts: List<Contract>, isCustomer: Boolean): List<Message>? {
            if (News != null) {
                val messages = ArrayList<Message>()

                for (message in News!!) {
                    if (message.isValid && Segment.isForCurrentUsers(message.Segments, contracts, isCustomer)) {
                        messages.add(message)
                    }
                }

                return messages
            } else {
                return null
            }
        }
    }

    var body: Body? = null
}
