/*
 * Serializable record of a scanned Bluetooth device. It copies the name and address from the
 * BluetoothDevice and keeps the signal strength given to the constructor. The bond flag and last
 * link time are set later.
 */
package cn.com.melvonor.ble;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class DeviceInfo
  implements Serializable
{
  private String address;
  private boolean bounded;
  private String lastLinkTime;
  private String name;
  private int rssi;

  public DeviceInfo(BluetoothDevice device, int rssi)
  {
    this.name = device.getName();
    this.address = device.getAddress();
    this.rssi = rssi;
  }
  
  /**
   * Equality uses only name and address, so two scans of one device with different rssi are equal.
   */
  public boolean equals(Object other)
  {
    boolean equal = false;
    if (this == other) {
      equal = true;
    } else if ((other != null) && (getClass() == other.getClass()))
    {
      DeviceInfo info = (DeviceInfo)other;
      if (this.name.equals(info.name)) {
        equal = this.address.equals(info.address);
      }
    }
    return equal;
  }
  
  public String getAddress()
  {
    return this.address;
  }
  
  public String getLastLinkTime()
  {
    return this.lastLinkTime;
  }
  
  public String getName()
  {
    return this.name;
  }

  public int getRssi()
  {
    return this.rssi;
  }
  
  public int hashCode()
  {
    // The hash uses the same two fields as equals, so equal devices share one slot in hash sets.
    return 31 * this.name.hashCode() + this.address.hashCode();
  }
  
  public boolean isBounded()
  {
    return this.bounded;
  }
  
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public void setBounded(boolean bounded)
  {
    this.bounded = bounded;
  }
  
  public void setLastLinkTime(String lastLinkTime)
  {
    this.lastLinkTime = lastLinkTime;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
}
