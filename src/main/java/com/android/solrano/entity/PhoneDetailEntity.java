/*
 * Holds a phone model's details parsed from JSON: ids, names, picture URLs, a hardware id, several
 * integer settings, a write time, a flash method and a command type. The fields are public and
 * each has a getter and setter, while setValus reads them all from one JSON object in a fixed
 * order and rethrows any parse failure to its caller.
 */
package com.android.solrano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneDetailEntity {

    /**
     * Declared first but read last in setValus, together with flashway, so it is the field most
     * likely to keep an old value after a partial parse.
     */
    public int commandtype;
    public String flashway;
    public int rid;
    public int ppid;
    public String ppname;
    public int pid;
    /**
     * Capitalised field name; its JSON key is the lower-case "phonename" and its setter assigns it
     * without this.
     */
    public String Phonename;
    public String bigpic;
    public String smallpic;
    public String hdwareid;
    public int isopen;
    public String writetime;
    public int cnctnum;
    public int needroot;
    public int checksdcardpath;
    public int sendallmount;
    public int needsdcard;

    public int getCommandtype() {
        return commandtype;
    }

    public void setCommandtype(int commandtype) {
        this.commandtype = commandtype;
    }

    public String getFlashway() {
        return flashway;
    }

    public void setFlashway(String flashway) {
        this.flashway = flashway;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getPpid() {
        return ppid;
    }

    public void setPpid(int ppid) {
        this.ppid = ppid;
    }

    public String getPpname() {
        return ppname;
    }

    public void setPpname(String ppname) {
        this.ppname = ppname;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPhonename() {
        return Phonename;
    }

    public void setPhonename(String phonename) {
        Phonename = phonename;
    }

    public String getBigpic() {
        return bigpic;
    }

    public void setBigpic(String bigpic) {
        this.bigpic = bigpic;
    }

    public String getSmallpic() {
        return smallpic;
    }

    public void setSmallpic(String smallpic) {
        this.smallpic = smallpic;
    }

    public String getHdwareid() {
        return hdwareid;
    }

    public void setHdwareid(String hdwareid) {
        this.hdwareid = hdwareid;
    }

    public int getIsopen() {
        return isopen;
    }

    public void setIsopen(int isopen) {
        this.isopen = isopen;
    }

    public String getWritetime() {
        return writetime;
    }

    public void setWritetime(String writetime) {
        this.writetime = writetime;
    }

    public int getCnctnum() {
        return cnctnum;
    }

    public void setCnctnum(int cnctnum) {
        this.cnctnum = cnctnum;
    }

    public int getNeedroot() {
        return needroot;
    }

    public void setNeedroot(int needroot) {
        this.needroot = needroot;
    }

    public int getChecksdcardpath() {
        return checksdcardpath;
    }

    public void setChecksdcardpath(int checksdcardpath) {
        this.checksdcardpath = checksdcardpath;
    }

    public int getSendallmount() {
        return sendallmount;
    }

    public void setSendallmount(int sendallmount) {
        this.sendallmount = sendallmount;
    }

    public int getNeedsdcard() {
        return needsdcard;
    }

    public void setNeedsdcard(int needsdcard) {
        this.needsdcard = needsdcard;
    }

    /**
     * Keys are read top to bottom, and the first missing or mistyped key throws JSONException,
     * which is logged and passed on to the caller; fields read before it keep their new values and
     * the rest keep their old ones.
     */
    public void setValus(JSONObject jObject) throws JSONException {
        // With a null object nothing is read or thrown and all fields stay as they were.
        if (null != jObject) {

            try {
                // Example of a partial read: if "hdwareid" is absent, rid, ppid, ppname, pid,
                // Phonename, bigpic and smallpic are updated, then the exception stops the read,
                // so hdwareid through commandtype keep their earlier values.
                rid = jObject.getInt("rid");

                ppid = jObject.getInt("ppid");

                ppname = jObject.getString("ppname");

                pid = jObject.getInt("pid");

                Phonename = jObject.getString("phonename");

                bigpic = jObject.getString("bigpic");

                smallpic = jObject.getString("smallpic");

                hdwareid = jObject.getString("hdwareid");

                // isopen, needroot, checksdcardpath, sendallmount and needsdcard are read as plain
                // ints; the code gives their values no fixed range.
                isopen = jObject.getInt("isopen");

                // writetime stays the text string from the JSON; nothing here parses it as a date.
                writetime = jObject.getString("writetime");

                cnctnum = jObject.getInt("cnctnum");

                needroot = jObject.getInt("needroot");

                checksdcardpath = jObject.getInt("checksdcardpath");

                sendallmount = jObject.getInt("sendallmount");

                needsdcard = jObject.getInt("needsdcard");

                flashway = jObject.getString("flashway");

                commandtype = jObject.getInt("commandtype");

            } catch (JSONException e) {
                e.printStackTrace();
                // Rethrowing the same exception object keeps its stack trace, and callers must
                // handle it because the method declares JSONException.
                throw e;
            }
        }

    }
}
