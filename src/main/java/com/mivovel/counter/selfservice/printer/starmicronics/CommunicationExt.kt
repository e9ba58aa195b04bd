package com.mivovel.counter.selfservice.printer.starmicronics

import android.content.Context

/**
 * Sends the commands to the Star printer on its own thread; the callback gets one result on the main thread.
 */
fun sendCommands(
    lock: Any, commands: ByteArray, portName: String, portSettings: String, timeout: Int,
    endCheckedBlockTimeout: Int, context: Context, callback: Communication.SendCallback
) {
    SendCommandThread(lock, commands, portName, portSettings, timeout, endCheckedBlockTimeout, context, callback).start()
}

/**
 * "Success" for a successful send, otherwise the step that failed and its error code.
 */
fun getCommunicationResultMessage(context: Context, result: Communication.CommunicationResult): String {
    val step = when (result.result) {
        Communication.Result.Success -> return "Success"
        Communication.Result.ErrorOpenPort -> "Open port"
        Communication.Result.ErrorBeginCheckedBlock -> "Begin checked block"
        Communication.Result.ErrorWritePort -> "Write port"
        Communication.Result.ErrorEndCheckedBlock -> "End checked block"
    }
    return "$step failed (code ${result.code})"
}
