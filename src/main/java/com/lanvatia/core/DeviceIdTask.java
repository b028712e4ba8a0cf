/*
 * Runnable that, when run (usually on another thread), calls the service's getDeviceId with the
 * service's own application field.
 */
package com.lanvatia.core;

class DeviceIdTask implements Runnable  {

    final CoreService service;
    final boolean forced;

    DeviceIdTask(CoreService service, boolean forced) {
        this.service = service;
        this.forced = forced;
    }

    @Override
    public void run() {
        service.getDeviceId(service.application);

    }
}
