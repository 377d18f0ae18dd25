/*
 * Turns device identifiers and server JSON into values the ad code uses. getDeviceId and
 * getMacAddress read platform services and fall back to fixed values on any exception, so callers
 * never see an exception from them. parseAdList and parsePopAdList walk a JSON reply and build Ad
 * and PopAd objects through their setters. They also prefix pictures and links with the catalog so
 * that relative paths become full addresses. Both methods take entry counts from a "count" field
 * in the JSON rather than from the array lengths.
 */
package com.garsario.apkservice.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garsario.apkservice.Ad;
import com.garsario.apkservice.PopAd;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUtils {

    /**
     * Builds a UUID whose high 64 bits come from the ANDROID_ID hash and whose low 64 bits combine
     * the device ID hash, shifted into the upper half, with the SIM serial hash. The same inputs
     * always give the same string. Any exception, such as a missing permission, leaves the fixed
     * fallback value in place.
     */
    public static String getDeviceId(Context context) {
        String DeviceIdentifies = "00000000-0000-0000-ffff-000000000000";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null result into the text "null", so hashCode below is
            // still defined and the UUID is still built.
            String DeviceId = "" + tm.getDeviceId();
            String SimId = "" + tm.getSimSerialNumber();
            String UniqueId = "" + Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID deviceUuid = new UUID(
                    UniqueId.hashCode(),
                    ((long) DeviceId.hashCode() << 32) | SimId.hashCode());
            DeviceIdentifies = deviceUuid.toString();
        } catch (Exception e) {
        }
        return DeviceIdentifies;
    }

    /**
     * Returns an empty string when the Wi-Fi info has no MAC address or when reading it throws.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info.getMacAddress() != null) {
                macAddress = info.getMacAddress();
            }
        } catch (Exception e) {
        }
        return macAddress;
    }

    private static String resolveUrl(String catalog, String url) {
        String result;

        if (url.startsWith("market:") || url.startsWith("http://")
                || url.startsWith("www.") || url.startsWith("https://")) {
            result = url; // it is already a absolute address
        } else {
            result = catalog + url; // load relative to catalog
        }

        return result;
    }

    /**
     * Maps param_0 to param_7 of each "downlist" entry onto an Ad. The loop runs to count rather
     * than to the array length. If count exceeds the array, or an entry lacks a required string,
     * the outer catch returns the list built so far. A missing "count" or "downlist" gives an
     * empty list.
     */
    public static ArrayList parseAdList(JSONObject json, final String catalog) {
        ArrayList adList = new ArrayList();
        int count = 0;
        JSONArray ads = null;
        try {
            count = json.getInt("count");
            ads = json.getJSONArray("downlist");
            if (ads != null) {
                for (int i = 0; i < count; ++i) {
                    JSONObject item = ads.getJSONObject(i);
                    // A non-numeric param_0 only prints a stack trace and leaves the ident at 0,
                    // so the rest of the entry is still parsed.
                    int ident = 0;
                    try {
                        ident = Integer.parseInt(item.getString("param_0"));
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                    String title = item.getString("param_1");
                    String desc = item.getString("param_2");
                    String prodDesc = item.getString("param_3");
                    String picAddr = item.getString("param_4");
                    String downloadAddr = item.getString("param_5");
                    // Takes the text after the last slash as the file name, so "x/y/app.apk" gives
                    // "app.apk". With no slash, lastIndexOf gives -1 and the whole address is
                    // used. The name comes from the raw address, before resolveUrl adds the
                    // catalog.
                    String cacheName = downloadAddr
                            .substring(downloadAddr.lastIndexOf('/') + 1);
                    String appIdent = item.getString("param_6");
                    String size = item.getString("param_7");

                    Ad ad = new Ad();
                    ad.setIdent(ident);
                    ad.setTitle(title);
                    ad.setDesc(desc);
                    ad.setDetail(prodDesc);
                    ad.setPicAddr(resolveUrl(catalog, picAddr));
                    ad.setDownloadAddress(resolveUrl(catalog, downloadAddr));
                    ad.setAppIdent(appIdent);
                    ad.setSize(size);
                    ad.setFileName(cacheName);
                    adList.add(ad);
                }
            }
        } catch (Exception e) {
            /* do nothing. */
        }

        return adList;
    }

    /**
     * Returns null, not an empty list, when "popcontent" lacks "count" or "adlist" or when count
     * is 0, so callers must handle null. Each entry is parsed in its own try block, so a malformed
     * entry is skipped with a stack trace while later entries still load. A count larger than the
     * array fails once for each missing index.
     */
    public static ArrayList parsePopAdList(JSONObject json, String catalog) {
        int count = 0;
        JSONArray adcontent = null;
        try {
            count = json.getJSONObject("popcontent").getInt("count");
            adcontent = json.getJSONObject("popcontent").getJSONArray("adlist");
        } catch (Exception e) {

        }
        ArrayList adList = new ArrayList();

        if ((adcontent == null) || (count == 0)) {
            return null;
        }

        if ((adcontent != null) && (adcontent.length() > 0)) {
            adList = new ArrayList();
            for (int i = 0; i < count; ++i) {
                JSONObject params = null;
                try {
                    params = adcontent.getJSONObject(i);
                    if (params != null) {
                        // adpic, adcmd and adparaList are all required. If any of them is missing,
                        // a JSONException is thrown and the entry is dropped.
                        PopAd pad = new PopAd();
                        // Every picture gets the catalog prefix, and the first one becomes the
                        // main picture. With two or more pictures, the whole list is stored
                        // through setParams, which the adparaList handling below may overwrite.
                        JSONArray adpicList = params.getJSONArray("adpic");
                        String adpic;
                        if ((adpicList != null) && adpicList.length() > 0) {
                            ArrayList tempList = new ArrayList();
                            for (int j = 0; j < adpicList.length(); j++) {
                                adpic = catalog + adpicList.getString(j);
                                if (j == 0) {
                                    pad.setAdpic(adpic);
                                }
                                tempList.add(adpic);
                            }
                            if (adpicList.length() > 1) {
                                pad.setParams(tempList);
                            }
                        }
                        String adcmd = null;
                        int adcmdValue = params.getInt("adcmd");
                        pad.setAdcmd(adcmdValue);
                        ArrayList tempList = null;
                        JSONArray paramList = params
                                .getJSONArray("adparaList");
                        if ((paramList != null) && paramList.length() > 0) {
                            // An array whose first element is the empty string means "no
                            // parameters", so params keep whatever was set above.
                            if (!paramList.get(0).equals("")) {
                                tempList = new ArrayList();
                                for (int j = 0; j < paramList.length(); j++) {
                                    adcmd = paramList.getString(j);
                                    // Only command 1 treats parameters as relative to the catalog;
                                    // commands 2, 5 and all others keep them as given. Blank or
                                    // whitespace-only values are always skipped. The continue
                                    // there moves on to the next array element rather than just
                                    // leaving the switch.
                                    switch (adcmdValue) {
                                        case 1: {// relative to the catalog
                                            if (adcmd.trim().equals("")) {
                                                continue;
                                            }
                                            adcmd = catalog + adcmd;
                                            tempList.add(adcmd);
                                            break;
                                        }
                                        case 2: {
                                            if (adcmd.trim().equals("")) {
                                                continue;
                                            }
                                            tempList.add(adcmd);
                                            break;
                                        }
                                        case 5: {
                                            if (adcmd.trim().equals("")) {
                                                continue;
                                            }
                                            tempList.add(adcmd);
                                            break;
                                        }
                                        default: {
                                            if (adcmd.trim().equals("")) {
                                                continue;
                                            }
                                            tempList.add(adcmd);
                                            break;
                                        }

                                    }
                                }
                                pad.setParams(tempList);
                            }
                        }
                        adList.add(pad);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return adList;
    }
}
