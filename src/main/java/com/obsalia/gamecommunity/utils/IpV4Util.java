/*
 * Converts between dotted IPv4 text and packed ints. checkSameSegment builds on the parser to
 * compare two hosts under their two masks.
 */
package com.obsalia.gamecommunity.utils;

/**
 * IPv4 地址与 int 互换，按网络字节序（高位在前）：a.b.c.d = a<<24 | b<<16 | c<<8 | d，
 * 如 192.168.1.100 = 0xC0A80164，255.255.255.0 = 0xFFFFFF00。
 * PC 端二维码里的地址、掩码和本机掩码文本都按这个顺序换算。
 */
public class IpV4Util {
    public static int getIpV4Value(String strIp) {
        // Text that splits into anything other than four parts is rejected. A non-numeric part
        // throws NumberFormatException from parseInt instead of IllegalArgumentException.
        String[] parts = strIp.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("invalid ipv4 address: " + strIp);
        }
        int iValue = 0;
        for (int i = 0; i < 4; i++) {
            int iPart = Integer.parseInt(parts[i]);
            if (iPart < 0 || iPart > 255) {
                throw new IllegalArgumentException("invalid ipv4 address: " + strIp);
            }
            iValue = (iValue << 8) | iPart;
        }
        return iValue;
    }

    public static String trans2IpStr(int iIp) {
        return ((iIp >>> 24) & 0xff) + "." + ((iIp >>> 16) & 0xff) + "." + ((iIp >>> 8) & 0xff) + "." + (iIp & 0xff);
    }

    /**
     * 两台主机是否在同一网段：各自按自己的掩码看，对方都在本网段内。
     */
    public static boolean checkSameSegment(String strLocalIp, String strClientIp, int iLocalMask, int iClientMask) {
        int iLocalIp = getIpV4Value(strLocalIp);
        int iClientIp = getIpV4Value(strClientIp);
        return (iLocalIp & iLocalMask) == (iClientIp & iLocalMask)
                && (iLocalIp & iClientMask) == (iClientIp & iClientMask);
    }
}
