/*
 * Declares an empty type that CommandInfo holds in its extra field.
 */
package com.syvimex.oha_api.API;

public class DeviceExtra {}
