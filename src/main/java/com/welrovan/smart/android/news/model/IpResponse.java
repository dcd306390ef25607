/*
 * Holds an IP address string that stays empty until a value is assigned.
 */
package com.welrovan.smart.android.news.model;

public class IpResponse {
        public String getIp (){
            return ip;
        }

        String ip = "";
    }
