/*
 * Holds a backup date, counts of contacts, messages and call-log entries, and a selection flag,
 * with getTotal summing the three counts.
 */
package com.android.solrano.entity;

public class RestoreDataEntity {
    private String date;
    private int ContactsCount = 0;
    private int MmsCount = 0;
    private int CalllogCount = 0;
    private int isChoose = 0;

    public int getIsChoose() {
        return isChoose;
    }

    public void setIsChoose(int isChoose) {
        this.isChoose = isChoose;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getContactsCount() {
        return ContactsCount;
    }

    public void setContactsCount(int contactsCount) {
        ContactsCount = contactsCount;
    }

    public int getMmsCount() {
        return MmsCount;
    }

    public void setMmsCount(int mmsCount) {
        MmsCount = mmsCount;
    }

    public int getCalllogCount() {
        return CalllogCount;
    }

    public void setCalllogCount(int calllogCount) {
        CalllogCount = calllogCount;
    }

    /**
     * Adds only the three counts, not isChoose; e.g. 3 contacts, 2 messages and 5 call logs give
     * 10, and a fresh object gives 0.
     */
    public int getTotal() {
        return this.ContactsCount + this.MmsCount + this.CalllogCount;
    }
}
