/*
 * Sets the device lock state on the page provider under the manager's default title, then reports
 * the change to the home object and prints any exception from that report.
 */
package com.syvimex.home;

class DeviceLockTask
  extends HomeManager.IndexedTask
{
  final HomeManager homeManager;

  DeviceLockTask(HomeManager paramHomeManager, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    // IndexedTask is an inner class of HomeManager, so its constructor needs an enclosing
    // instance, which this qualified super call supplies.
    paramHomeManager.super(paramInt1, paramBoolean, paramInt2);
    this.homeManager = paramHomeManager;
  }
  
  @Override
  public void run()
  {
    // The provider is updated first, so its lock state is already set even when the home callback
    // below throws.
    this.homeManager.pageProvider.setDeviceLock(this.homeManager.defaultTitle, this.locked);
    try
    {
      ((Home) this.homeManager.home).onDeviceLockChanged(this.devId, this.locked, this.pageIndex, true);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
