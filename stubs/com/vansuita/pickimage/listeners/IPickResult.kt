// Stand-in for com.vansuita.pickimage.listeners.IPickResult (PickImage library, not served).
package com.vansuita.pickimage.listeners

import com.vansuita.pickimage.bean.PickResult

interface IPickResult {
    fun onPickResult(pickResult: PickResult?)
}
