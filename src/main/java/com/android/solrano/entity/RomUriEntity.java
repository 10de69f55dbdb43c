/*
 * Holds one ROM image record from JSON: ids, preview and full URLs, file size, an ishor flag, a
 * sort value and write time. Fields are private, so they are filled only through the setters or by
 * setValus, which stops at the first bad key and only prints the error.
 */
package com.android.solrano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RomUriEntity {
    private int rid;
    private int romid;
    private String prevurl;
    private String acturl;
    /**
     * A long, read with getLong, so sizes past the int range, such as 3000000000, are kept intact.
     */
    private long filesize;
    private int ishor;
    private int sort;
    private String writetime;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getRomid() {
        return romid;
    }

    public void setRomid(int romid) {
        this.romid = romid;
    }

    public String getPrevurl() {
        return prevurl;
    }

    public void setPrevurl(String prevurl) {
        this.prevurl = prevurl;
    }

    public String getActurl() {
        return acturl;
    }

    public void setActurl(String acturl) {
        this.acturl = acturl;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public int getIshor() {
        return ishor;
    }

    public void setIshor(int ishor) {
        this.ishor = ishor;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getWritetime() {
        return writetime;
    }

    public void setWritetime(String writetime) {
        this.writetime = writetime;
    }

    public void setValus(JSONObject jObject) {
        // Null input leaves all fields unchanged; a missing key part way leaves earlier fields
        // updated and later ones untouched, with no exception for the caller.
        if (null != jObject) {
            try {
                rid = jObject.getInt("rid");
                romid = jObject.getInt("romid");
                prevurl = jObject.getString("prevurl");
                acturl = jObject.getString("acturl");
                filesize = jObject.getLong("filesize");
                ishor = jObject.getInt("ishor");
                sort = jObject.getInt("sort");
                writetime = jObject.getString("writetime");

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
