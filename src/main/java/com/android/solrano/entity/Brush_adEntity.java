/*
 * Holds one app record read from a JSON object: ids, name, download URL, file size, package name,
 * download count, order number and write time. Each field is public and also has a getter and
 * setter, so direct access, the setters and setValus all write the same state. setValus fills the
 * fields from the JSON keys and, unlike some sibling entities in this package, lets a parse
 * failure reach the caller.
 */
package com.android.solrano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Brush_adEntity {
    public int aid;
    public int appid;
    public String appname;
    public int bigclassid;
    public String appurl;
    public int filesize;
    public String packageName;
    public int downcount;
    public int ordernum;
    /**
     * Kept as the raw text from the JSON, with no date parsing.
     */
    public String writetime;

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public int getBigclassid() {
        return bigclassid;
    }

    public void setBigclassid(int bigclassid) {
        this.bigclassid = bigclassid;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getDowncount() {
        return downcount;
    }

    public void setDowncount(int downcount) {
        this.downcount = downcount;
    }

    public int getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(int ordernum) {
        this.ordernum = ordernum;
    }

    public String getWritetime() {
        return writetime;
    }

    public void setWritetime(String writetime) {
        this.writetime = writetime;
    }

    /**
     * Fields are read in order, and the first missing or mistyped key throws JSONException, which
     * is logged and passed on to the caller; every field before it keeps its new value and every
     * field after it keeps its old one.
     */
    public void setValus(JSONObject jObject) throws JSONException {
        // A null object is not an error: the method returns at once and every field keeps its
        // current value.
        if (null != jObject) {
            try {
                aid = jObject.getInt("aid");
                appid = jObject.getInt("appid");
                appname = jObject.getString("appname");
                bigclassid = jObject.getInt("bigclassid");
                appurl = jObject.getString("appurl");
                filesize = jObject.getInt("filesize");
                // The JSON key is "package", not "packageName"; renaming either side breaks the
                // mapping.
                packageName = jObject.getString("package");
                downcount = jObject.getInt("downcount");
                ordernum = jObject.getInt("ordernum");
                writetime = jObject.getString("writetime");
            } catch (JSONException e) {
                e.printStackTrace();
                // Rethrowing the same exception object keeps its original stack trace for the
                // caller.
                throw e;
            }
        }
    }
}
