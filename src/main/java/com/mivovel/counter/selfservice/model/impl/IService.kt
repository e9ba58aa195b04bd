package com.mivovel.counter.selfservice.model.impl

/**
 * A selectable service: its id, its name and its size.
 */
interface IService {
    var serviceId: String
    var serviceName: String
    var serviceSize: Int
}
