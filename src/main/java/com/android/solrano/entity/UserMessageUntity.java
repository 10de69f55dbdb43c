/*
 * Holds one user message parsed from JSON: ids, score, author nick and head image, content, a
 * quoted user and text, reply count, parent id, sort value, floor, vsname, write time, topic type,
 * a top flag and an info id. setValus fills all private fields from one JSON object, and getters
 * and setters expose each field.
 */
package com.android.solrano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessageUntity {

    private int rid;
    private int topicid;
    private int score;
    private int userid;
    /**
     * nick, content and quotenick are set to null explicitly, which matches the default that quote
     * and the other String fields already get.
     */
    private String nick = null;
    private String content = null;
    private int quoteuserid;
    private String quotenick = null;
    private String quote;
    private int rlynums;
    /**
     * parentid and rlynums are stored as received; this class does not link messages to one
     * another.
     */
    private int parentid;
    private int sort;
    private String headimg;
    private int floors;
    private String vsname;
    private String writetime;
    private int topictype;
    private int istop;
    private int infoid;

    /**
     * Reads the keys in declaration order and catches JSONException itself, so it returns normally
     * even when a key is missing or mistyped.
     */
    public void setValus(JSONObject jObject) {
        // A null object is ignored and every field keeps its value.
        if (null != jObject) {
            try {

                // Example: if "quote" is missing, rid through quotenick are updated and quote
                // through infoid keep their earlier values, null or 0 on a new object.
                rid = jObject.getInt("rid");

                topicid = jObject.getInt("topicid");

                score = jObject.getInt("score");

                userid = jObject.getInt("userid");

                // getString is used for nick, content, quotenick, quote, headimg, vsname and
                // writetime; every other key goes through getInt.
                nick = jObject.getString("nick");

                content = jObject.getString("content");

                quoteuserid = jObject.getInt("quoteuserid");

                quotenick = jObject.getString("quotenick");

                quote = jObject.getString("quote");

                rlynums = jObject.getInt("rlynums");

                parentid = jObject.getInt("parentid");

                sort = jObject.getInt("sort");

                headimg = jObject.getString("headimg");

                floors = jObject.getInt("floors");

                vsname = jObject.getString("vsname");

                writetime = jObject.getString("writetime");

                topictype = jObject.getInt("topictype");

                istop = jObject.getInt("istop");

                infoid = jObject.getInt("infoid");

            } catch (JSONException ex) {
                // Only the stack trace is printed; the caller gets no sign that the read stopped
                // early.
                ex.printStackTrace();
            }
        }
    }

    /**
     * The getters and setters below touch only their own field; none re-reads JSON.
     */
    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getTopicid() {
        return topicid;
    }

    public void setTopicid(int topicid) {
        this.topicid = topicid;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getQuoteuserid() {
        return quoteuserid;
    }

    public void setQuoteuserid(int quoteuserid) {
        this.quoteuserid = quoteuserid;
    }

    public String getQuotenick() {
        return quotenick;
    }

    public void setQuotenick(String quotenick) {
        this.quotenick = quotenick;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public int getRlynums() {
        return rlynums;
    }

    public void setRlynums(int rlynums) {
        this.rlynums = rlynums;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public int getFloors() {
        return floors;
    }

    public void setFloors(int floors) {
        this.floors = floors;
    }

    public String getVsname() {
        return vsname;
    }

    public void setVsname(String vsname) {
        this.vsname = vsname;
    }

    public String getWritetime() {
        return writetime;
    }

    public void setWritetime(String writetime) {
        this.writetime = writetime;
    }

    public int getTopictype() {
        return topictype;
    }

    public void setTopictype(int topictype) {
        this.topictype = topictype;
    }

    public int getIstop() {
        return istop;
    }

    public void setIstop(int istop) {
        this.istop = istop;
    }

    public int getInfoid() {
        return infoid;
    }

    public void setInfoid(int infoid) {
        this.infoid = infoid;
    }

}
