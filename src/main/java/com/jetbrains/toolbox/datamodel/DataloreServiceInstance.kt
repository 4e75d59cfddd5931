package com.jetbrains.toolbox.datamodel

/**
 * The one Datalore instance, present while Datalore is connected.
 */
class DataloreServiceInstance(override val parent: Service<DataloreServiceInstance>) : ServiceInstance {
    /**
     * Constants, so every DataloreServiceInstance carries the same id, name and URL.
     */
    override val id: String = "datalore"
    override val name: String = "Datalore"
    override val instanceUrl: String = "https://datalore.jetbrains.com"
}
