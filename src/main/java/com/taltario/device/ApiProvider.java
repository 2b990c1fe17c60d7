/*
 * Supplies the DeviceApi that DeviceManager.getInstance forwards every service call to.
 */
package com.taltario.device;

public interface ApiProvider {

    DeviceApi getApi();

}
