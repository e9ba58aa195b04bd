package com.mivovel.counter.selfservice.model

import android.os.Parcel
import android.os.Parcelable

import com.mivovel.counter.selfservice.model.impl.IService

class ServiceImpl: IService, Parcelable {
    override var serviceId: String = ""
    override var serviceName: String = ""
    override var serviceSize: Int = 0

    /**
     * Writes the marker 1, then id, name and size; createFromParcel reads them back in this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
        writeString(serviceId)
        writeString(serviceName)
        writeInt(serviceSize)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ServiceImpl?> {
        /**
         * Nonzero marker gives the written instance, zero gives null.
         */
        override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) ServiceImpl().apply {
            serviceId = source.readString()!!
            serviceName = source.readString()!!
            serviceSize = source.readInt()
        } else null
        override fun newArray(size: Int) = arrayOfNulls<ServiceImpl?>(size)
    }
}
