// Printer device stand-in: a plain JavaPOS POSPrinter service, not any printer maker's code. No receipt printer
// is reachable here, so stubs/main/jpos.xml maps the JavaPOS logical name "SRP-330II" to this factory. The
// service accepts open, claim and enable, reports power online when it is enabled, and appends what it is
// asked to print (text with its ESC| sequences, barcodes, bitmap file names, cuts) to the file named by the
// system property "printer.standin.file" (default: printer-standin.txt in java.io.tmpdir).
package standin.printer

import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import jpos.JposConst
import jpos.JposException
import jpos.config.JposEntry
import jpos.events.StatusUpdateEvent
import jpos.loader.JposServiceInstance
import jpos.loader.JposServiceInstanceFactory
import jpos.services.EventCallbacks
import jpos.services.POSPrinterService115

class PosPrinterStandIn : JposServiceInstanceFactory {

    // Only the members that jpos.POSPrinter calls for these jobs are handled; every other one does nothing.
    override fun createInstance(logicalName: String, entry: JposEntry): JposServiceInstance =
        Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(POSPrinterService115::class.java, JposServiceInstance::class.java),
            Device(entry.getPropertyValue("address") as String? ?: "")
        ) as JposServiceInstance

    private class Device(private val address: String) : InvocationHandler {
        private var callbacks: EventCallbacks? = null
        private var enabled = false

        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            when (method.name) {
                "open" -> callbacks = args!![1] as EventCallbacks
                // The printer is reached at its Bluetooth address; without one there is no device.
                "claim" -> if (address.isEmpty()) throw JposException(JposConst.JPOS_E_NOHARDWARE, "No printer address")
                "setDeviceEnabled" -> {
                    enabled = args!![0] as Boolean
                    if (enabled) callbacks?.let {
                        it.fireStatusUpdateEvent(StatusUpdateEvent(it.eventSource, JposConst.JPOS_SUE_POWER_ONLINE))
                    }
                }
                "getDeviceEnabled" -> return enabled
                "getDeviceServiceVersion" -> return 1015000 // JavaPOS 1.15, as in jpos.xml
                "printNormal" -> write(args!![1] as String)
                "printBitmap" -> write("[bitmap ${args!![1]}]\n")
                "printBarCode" -> write("[barcode ${args!![2]} ${args[1]}]\n")
                "cutPaper" -> write("[cut ${args!![0]}]\n")
            }
            return when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }

        private fun write(text: String) {
            val name = System.getProperty("printer.standin.file")
            val file = if (name != null) File(name) else File(System.getProperty("java.io.tmpdir"), "printer-standin.txt")
            file.appendText(text)
        }
    }
}
