/*
 * Holds a fixed map with WAN and LAN interface "-" and LAN speed "0", handed out as-is by getData.
 */
package com.priralia.libnfp;

import java.util.HashMap;

public final class detection {

    HashMap <String,String> iad;

    public detection(){

        iad = new HashMap<String,String>();
        iad.put("iad_wan_interface", "-");
        iad.put("iad_lan_interface", "-");
        iad.put("iad_lan_speed", "0");


    }

    public HashMap <String,String> getData(){

        return iad;
    }

}
