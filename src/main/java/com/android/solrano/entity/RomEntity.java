/*
 * Holds one ROM listing parsed from JSON: ids, name, author, version, counts, score, file details,
 * URLs, image, description, several integer ratings, keywords, class and write time. Fields are
 * public and mirrored by getters and setters, so any of them can be set directly, through a
 * setter, or in bulk by setValus. setValus reads the keys in alphabetical order, rewrites the
 * image path on the way, and swallows parse errors, so callers get no signal that a read stopped
 * part way.
 */
package com.android.solrano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RomEntity {
    public int romid;
    public String romname;
    public int phoneid;
    public String author;
    public int sysvsid;
    public String romvs;
    public int downcount;
    /**
     * The only double field; setValus reads it with getDouble, so an integer score such as 4 is
     * stored as 4.0.
     */
    public double score;
    public int favcount;
    public int sharecount;
    public int goodcount;
    /**
     * File length is an int, unlike the long filesize in RomUriEntity, so it holds values only up
     * to Integer.MAX_VALUE.
     */
    public int filelength;
    public String fileext;
    public int point;
    public String romurl;
    /**
     * rominfo, romurl and img hold the strings exactly as received, apart from the img path
     * rewrite in setValus.
     */
    public String rominfo;
    public int ptid;
    public String img;
    public int isopen;
    public int topicid;
    /**
     * meihua, shengdian, wending, liuchang and zonghe are five separate int values read straight
     * from same-named keys; no total or average is computed here.
     */
    public int meihua;
    public int shengdian;
    public int wending;
    public int liuchang;
    public int zonghe;
    public String writetime;
    public String keywords;
    public String sysvsname;
    public int rlycount;
    public int classid;
    public String classname;

    public int getRomid() {
        return romid;
    }

    public void setRomid(int romid) {
        this.romid = romid;
    }

    public String getRomname() {
        return romname;
    }

    public void setRomname(String romname) {
        this.romname = romname;
    }

    public int getPhoneid() {
        return phoneid;
    }

    public void setPhoneid(int phoneid) {
        this.phoneid = phoneid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getSysvsid() {
        return sysvsid;
    }

    public void setSysvsid(int sysvsid) {
        this.sysvsid = sysvsid;
    }

    public String getRomvs() {
        return romvs;
    }

    public void setRomvs(String romvs) {
        this.romvs = romvs;
    }

    public int getDowncount() {
        return downcount;
    }

    public void setDowncount(int downcount) {
        this.downcount = downcount;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getFavcount() {
        return favcount;
    }

    public void setFavcount(int favcount) {
        this.favcount = favcount;
    }

    public int getSharecount() {
        return sharecount;
    }

    public void setSharecount(int sharecount) {
        this.sharecount = sharecount;
    }

    public int getGoodcount() {
        return goodcount;
    }

    public void setGoodcount(int goodcount) {
        this.goodcount = goodcount;
    }

    public int getFilelength() {
        return filelength;
    }

    public void setFilelength(int filelength) {
        this.filelength = filelength;
    }

    public String getFileext() {
        return fileext;
    }

    public void setFileext(String fileext) {
        this.fileext = fileext;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getRomurl() {
        return romurl;
    }

    public void setRomurl(String romurl) {
        this.romurl = romurl;
    }

    public String getRominfo() {
        return rominfo;
    }

    public void setRominfo(String rominfo) {
        this.rominfo = rominfo;
    }

    public int getPtid() {
        return ptid;
    }

    public void setPtid(int ptid) {
        this.ptid = ptid;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getWritetime() {
        return writetime;
    }

    public void setWritetime(String writetime) {
        this.writetime = writetime;
    }

    public int getClassid() {
        return classid;
    }

    public void setClassid(int classid) {
        this.classid = classid;
    }

    public int getTopicid() {
        return topicid;
    }

    public void setTopicid(int topicid) {
        this.topicid = topicid;
    }

    public int getMeihua() {
        return meihua;
    }

    public void setMeihua(int meihua) {
        this.meihua = meihua;
    }

    public int getShengdian() {
        return shengdian;
    }

    public void setShengdian(int shengdian) {
        this.shengdian = shengdian;
    }

    public int getWending() {
        return wending;
    }

    public void setWending(int wending) {
        this.wending = wending;
    }

    public int getLiuchang() {
        return liuchang;
    }

    public void setLiuchang(int liuchang) {
        this.liuchang = liuchang;
    }

    public int getZonghe() {
        return zonghe;
    }

    public void setZonghe(int zonghe) {
        this.zonghe = zonghe;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getIsopen() {
        return isopen;
    }

    public void setIsopen(int isopen) {
        this.isopen = isopen;
    }

    public String getSysvsname() {
        return sysvsname;
    }

    public void setSysvsname(String sysvsname) {
        this.sysvsname = sysvsname;
    }

    public int getRlycount() {
        return rlycount;
    }

    public void setRlycount(int rlycount) {
        this.rlycount = rlycount;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    /**
     * Returns normally even when a key is missing or has the wrong type, because the exception is
     * caught inside; the object then holds new values for keys read before the failure and old
     * ones after it.
     */
    public void setValus(JSONObject jObject) {
        // A null object leaves every field unchanged.
        if (null != jObject) {
            try {
                // Keys are read alphabetically, not in declaration order. Example: if "keywords"
                // is missing, author through isopen, including the rewritten img, take new values,
                // while keywords through zonghe keep what they had, which is 0 or null on a new
                // object.
                author = jObject.getString("author");

                classid = jObject.getInt("classid");

                classname = jObject.getString("classname");

                downcount = jObject.getInt("downcount");

                favcount = jObject.getInt("favcount");

                fileext = jObject.getString("fileext");

                filelength = jObject.getInt("filelength");

                goodcount = jObject.getInt("goodcount");

                img = jObject.getString("img");

                // String.replace changes every occurrence of "/act/" to "/prev/", so "a/act/b.jpg"
                // becomes "a/prev/b.jpg"; a path without "/act/" is kept as is. It must follow the
                // read, and if "img" is missing the exception skips both lines and img keeps its
                // old value.
                img = img.replace("/act/", "/prev/");

                isopen = jObject.getInt("isopen");

                keywords = jObject.getString("keywords");

                liuchang = jObject.getInt("liuchang");

                meihua = jObject.getInt("meihua");

                phoneid = jObject.getInt("phoneid");

                point = jObject.getInt("point");

                ptid = jObject.getInt("ptid");

                rlycount = jObject.getInt("rlycount");

                romid = jObject.getInt("romid");

                rominfo = jObject.getString("rominfo");

                romname = jObject.getString("romname");

                romurl = jObject.getString("romurl");

                romvs = jObject.getString("romvs");

                score = jObject.getDouble("score");

                sharecount = jObject.getInt("sharecount");

                shengdian = jObject.getInt("shengdian");

                sysvsid = jObject.getInt("sysvsid");

                sysvsname = jObject.getString("sysvsname");

                topicid = jObject.getInt("topicid");

                wending = jObject.getInt("wending");

                writetime = jObject.getString("writetime");

                zonghe = jObject.getInt("zonghe");

            } catch (JSONException ex) {
                // The error is only printed, so the caller cannot tell from the return whether
                // every field was read.
                ex.printStackTrace();
            }
        }
    }
}
