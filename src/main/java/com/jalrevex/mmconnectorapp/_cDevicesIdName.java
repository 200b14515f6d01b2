/*
 * Keeps a list of device id and name pairs, stored as one JSON string in SharedPreferences. The
 * constructor loads it with Gson, getName searches it linearly, and saveName renames, adds, or
 * overwrites the entry with the oldest timestamp once 10 entries exist, then writes the whole list
 * back. A timestamp is set only when an entry is created or replaced, not when it is renamed.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class _cDevicesIdName {

    private ArrayList<cDeviceInfo> infoList = null;
    private SharedPreferences pref;

    public _cDevicesIdName(Context context) {
        pref = context.getSharedPreferences(context.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        // With no stored value the default empty array gives an empty list.
        jsonStringToArrayList(pref.getString("devicesIdName", "{\"devicesIdName\":[]}"));
    }

    /**
     * Every element needs ts, id and name; if one is missing, get returns null and the getAs call
     * throws.
     */
    private void jsonStringToArrayList(String json) {
        infoList = new ArrayList<cDeviceInfo>();
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        JsonArray jsonArray = jsonObject.getAsJsonArray("devicesIdName");

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonTemp = jsonArray.get(i).getAsJsonObject();
            infoList.add(new cDeviceInfo(
                    jsonTemp.get("ts").getAsLong(), jsonTemp.get("id").getAsString(), jsonTemp.get("name").getAsString()));
        }
    }

    /**
     * Writes the same shape the reader expects, e.g.
     * {"devicesIdName":[{"ts":1000,"id":"a","name":"b"}]}; quote escapes the strings.
     */
    private String arrayListToJsonString() {
        cDeviceInfo cDeviceInfo;
        StringBuffer json = new StringBuffer();
        json.append("{\"devicesIdName\":[");
        for (int i = 0; i < infoList.size(); i++) {
            cDeviceInfo = infoList.get(i);

            if (i>0) {
                json.append(",");
            }
            json.append("{\"ts\":");
            json.append(cDeviceInfo.timestamp );
            json.append(",\"id\":");
            json.append(JSONObject.quote(cDeviceInfo.id));
            json.append(",\"name\":");
            json.append(JSONObject.quote(cDeviceInfo.name));
            json.append("}");
        }
        json.append("]}");
        return json.toString();
    }

    /**
     * Returns the first matching name, or "" when the id is absent.
     */
    public String getName(String id) {
        for (int i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).id.contentEquals(id)) {
                return infoList.get(i).name;
            }
        }
        return "";
    }

    public void saveName(String id, String name) {
        long ts = (new Date()).getTime();

        int i;
        for (i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).id.contentEquals(id)) {
                //update
                infoList.get(i).name=name;
                break;
            }
        }

        // i equals the size only when the loop ended without break, meaning the id was not found.
        if (i==infoList.size()) {
            if (infoList.size()<10) {
                //add
                infoList.add(new cDeviceInfo(ts, id, name));
            } else {
                //replace the oldest record
                int iMin=0;
                for (i = 0; i < infoList.size(); i++) {
                    // Strict < keeps the lowest index among equal oldest timestamps.
                    if (infoList.get(i).timestamp < infoList.get(iMin).timestamp) {
                        iMin = i;
                    }
                }

                // The replaced entry takes the current time, so it becomes the newest.
                infoList.get(iMin).timestamp = ts;
                infoList.get(iMin).id = id;
                infoList.get(iMin).name = name;
            }
        }

        //save also array
        SharedPreferences.Editor editor = pref.edit();
        String json = arrayListToJsonString();
        editor.putString("devicesIdName", json);
        // apply writes asynchronously; the in-memory list is already updated.
        editor.apply();
    }


    /**
     * Inner class whose fields saveName changes in place.
     */
    class cDeviceInfo {
        long timestamp;
        String id;
        String name;

        cDeviceInfo(long timestamp, String id, String name) {
            this.timestamp = timestamp;
            this.id = id;
            this.name = name;
        }


    }
}
