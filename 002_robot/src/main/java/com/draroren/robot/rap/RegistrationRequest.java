package com.draroren.robot.rap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;

/** This class generates the Resource registration JSON request and calculates a unique Resource GUID id of machine (if possible).
 */
class RegistrationRequest extends AbstractRequest {
    
    /**
     * Holds the resource after registration; it is set only when perform() succeeds.
     */
    protected ResourceBean response;
    
    protected ResourceResponseBean resources;
    
    @Override
    protected void perform() throws Exception {
        
        // Retrieve the agent provider ID
        ProviderRequest providerRequest = new ProviderRequest();
        // The provider request reuses this request's debug flag and properties.
        providerRequest.setDebug(debug);
        providerRequest.setProperties(properties);
        providerRequest.run();
        
        Integer pid = providerRequest.getAgentProviderId();
        if (pid == null) {
            if (debug) logError("Unexpected JSON format: Failed to retrieve Provider ID from: " + providerRequest.responseJson);
            throw new IOException("Failed to retrieve provider Id!");
        }
        
        // Register agent
        ResourceBean b = new ResourceBean();
        // The short agent name and host are joined by " - ", giving for example "Agent - myhost".
        b.name = Tools.getInstance().getProperty("agentNameShort") + " - " + getHostnameOrIP();
        b.location = getHostnameOrIP();
        b.providerId = pid;
        b.uid = createGUID();
        b.createMetaData();
        
        // Remember the UUID
        properties.put("rap.agent.guid", b.uid);
        
        if (debug) log("Registering this agent with GUID: " + b.uid);
        
        String url = getURL(properties, "/api/v3/rap/Resources");
        // The POST response is not read. Success is checked by fetching the resources again below.
        postJson(url, new StringBuilder(GSON.toJson(b)), "POST", null, properties);
        
        ResourceRequest resourceRequest = new ResourceRequest();
        resourceRequest.setProperties(properties);
        resourceRequest.setDebug(debug);
        resourceRequest.run();
        
        ResourceBean registered = resourceRequest.getResource();
        if (registered == null) {
            // A missing resource for the new GUID counts as a failed registration.
            throw new IOException("Failed to register the Robot Agent for GUID \"" + properties.get("rap.agent.guid") + "\"");
        }
        response = registered;
        
    }
    
    public ResourceBean getResponse() {
        return response;
    }
    
    /** Returns a GUID composed of the MAC address of the first network interface that has one, with its end
     * replaced by the hexadecimal 'index' param. Returns null if no MAC address is available. */
    static String createUniqueMacAddressGUID(int index) {
        
        Enumeration<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();

            // If the MAC address of an interface cannot be determined (e.g. a loopback interface),
            // continue with the next network interface
            while (netInterfaces.hasMoreElements()) {
                
                NetworkInterface ni = netInterfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder b = new StringBuilder();
                    
                    // Groups of 4, 2, 2, 2 and 6 bytes give 8-4-4-4-12 hex digits. Bytes past the
                    // end of the MAC are written as "00".
                    int[] intervals = new int[] { 4, 2, 2, 2, 6 };
                    
                    int i=0;
                    for (int interval : intervals) {
                        
                        if (b.length() > 0) {
                            b.append('-');
                        }
                        for (int off=0; off<interval; off++, i++) {
                            
                            String s;
                            if (i < mac.length) {
                                // Masking with 0xFF keeps a negative byte from giving a
                                // sign-extended hex string.
                                s = Integer.toHexString(mac[i] & 0xFF);
                            }
                            else {
                                s = "00";
                            }
                            if (s.length() == 1) {
                                b.append("0");
                            }
                            b.append(s);
                        }
                    }
                    
                    String s = Integer.toHexString(index);
                    // The end of the string is overwritten by the hex index. For example, index 10
                    // ("a") replaces the last hex digit, so different indexes make different
                    // GUIDs.
                    b.setLength(b.length() - s.length());
                    b.append(s);
                    
                    return b.toString();
                }
            }
        }
        catch (SocketException e) { 
        }
        return null;
    }

    /** Tries to create a GUID from the MAC address of this machine, replacing its end with a counter if required.
     * If no unused MAC address based GUID is available, a random one is generated.
     * An <code>IOException</code> is thrown if no resources were set.
     */
    String createGUID() throws IOException {
        
        if (resources == null) {
            throw new IOException("No resources were set!");
        }
        
        String guid = null;
        
        // Try by MAC address
        int i=0;
        do {
            
            guid = createUniqueMacAddressGUID(i++);
            
            // Stop there if we can't determine the GUID
            if (guid == null) {
                // With no MAC available, every index would also fail, so the code moves on to
                // random ids.
                break;
            }
            
            // Check if such resource id is already used by any ResourceBean
            ResourceBean resource = resources.getResourceForGUID(guid, true);
            if (resource == null) {
                return guid;
            }
            else {
                guid = null;
            }
            
        } 
        while (guid == null);
        
        // If still no custom GUID - try by random UUIDs
        do {
        
            // Retries until a random id matches no known resource, archived ones included.
            guid = generateRandomResourceId();
            ResourceBean resource = resources.getResourceForGUID(guid, true);
            if (resource != null) {
                guid = null;
            }
            
        } 
        while (guid == null);
        
        return guid;
        
    }
    
    /** Generates a random hexadecimal resource id in pattern: "123e4567-e89b-12d3-a456-426655440000"
     * @return The generated resource id.
     */
    static String generateRandomResourceId() {
        StringBuilder b = new StringBuilder();
        
        Random r = new Random();
        int[] intervals = new int[] { 8, 4, 4, 4, 12 };
        for (int interval : intervals) {
        
            if (b.length() > 0) {
                b.append('-');
            }
            for (int off=0; off<interval; off++) {
                // The value is kept within 0 to 15, so each position gives one hex digit.
                int n = Math.abs(r.nextInt()) % 16;
                b.append(Integer.toHexString(n));
            }
        }
        return b.toString();
    }
    
    /** Sets the resources for determining the GUID.
     * @param resources The resources for determining the GUID.
     */
    public void setResources(ResourceResponseBean resources) {
        this.resources = resources;
    }
    
    /** Return the IP address(es) of this machine.
     */
    private static String getCurrentEnvironmentNetworkIp() throws UnknownHostException {
 
          Enumeration<NetworkInterface> netInterfaces = null;
          try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();
          } catch (SocketException e) {
            
          }
          
          String s = "";
          if (netInterfaces != null && netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            Enumeration<InetAddress> address = ni.getInetAddresses();
            while (address.hasMoreElements()) {
              InetAddress addr = address.nextElement();
              
              if (! addr.isLoopbackAddress()) {
                  if (! s.isEmpty()) {
                      s += ";";
                  }
                  
                  // IPv6 addresses are used without the host name
                  if (addr.getHostAddress().indexOf(":") > -1) {
                      s += addr.getHostAddress();
                  }
                  else {
                    s += addr.getHostAddress() + "(" + addr.getCanonicalHostName() + ")";
                  }
              }
            }
            // Returned even when it is empty, for example when the first interface has only
            // loopback addresses.
            return s;
          }
          try {
            return InetAddress.getLocalHost().getHostAddress() + "(" + InetAddress.getLocalHost().getCanonicalHostName() + ")";
          } catch (UnknownHostException e) {
            return "127.0.0.1";
          }
    }
    
    public static String getHostName()
    {
        // The host name is taken from an environment variable first, and the local host lookup is
        // used only when that variable is not set. This may return null.
        String hostname = System.getProperty("os.name").contains("Windows") ? System.getenv("COMPUTERNAME") : System.getenv("HOSTNAME");
        if (hostname == null) {
            try {
            hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e){
            }
        }
        return hostname;
    }
    
    public static String getHostnameOrIP(){
        
        String s = getHostName();
        // An empty or missing host name falls back to the IP list.
        if(s == null || s.isEmpty())
        {
            try {
            s = getCurrentEnvironmentNetworkIp();
            } catch (UnknownHostException ex) {
                s = "127.0.0.1";
        }
        }
        return s;
    }
}
