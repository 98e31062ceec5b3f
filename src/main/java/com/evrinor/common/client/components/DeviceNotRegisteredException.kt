/*
 * An unchecked exception that always carries the message "Device not registered".
 */
package com.evrinor.common.client.components

class DeviceNotRegisteredException : RuntimeException("Device not registered")
