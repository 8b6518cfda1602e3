/*
 * Declares connecting to a named media device, attaching its frame client, disconnecting and
 * checking connection and image state.
 */
package com.draroren.robot.remoteclient.apple;

interface AppleDeviceCallback
{
    public boolean connect(String device);
    
    public void setClient(AppleDeviceClient client);
            
    public void disconnect();
    
    public boolean isConnected();

    public boolean hasImage();
}
