package com.lanvatia.core;

class DeviceIdTask implements Runnable  {

    final CoreService service;
    final boolean forced;

    DeviceIdTask(CoreService assignmentManager, boolean forced) {
        this.service = assignmentManager;
        this.forced = forced;
    }

    @Override
    public void run() {
        service.getDeviceId(service.application);

    }
}
