/*
 * Plain data holder for one notice: its id, date, title and a read flag.
 */
package com.selrelia.android.supay.entity;

/**
 * 公告
 */
public class NoticeEntity {

    public String bulletinId;

    public String date;

    public String title;

    public boolean ifRead;
}
