/*
 * Stores chat data in two SQLite tables: one row per conversation summary and one row per message,
 * linked by conversation id. Writes build a ContentValues map from the model's getters and run
 * under one static lock; reads build new model objects column by column and do not take that lock.
 * Tables are created on first open by handing the database to SqliteDatabaseHelper's onCreate, so
 * the column names declared here must match the schema it creates. List reads first count the
 * table's rows and return null when the table is empty.
 */
package com.hyphenate.easeui.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;

import calnorex.abeasy.utils.SqliteDatabaseHelper;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper, it opens the file lazily on the first getReadableDatabase or
 * getWritableDatabase call and runs onCreate only when the file's stored schema version is 0.
 */
public class EaseUISqliteDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Compared on open with the version stored in the file: equal means no callback, higher calls
     * onUpgrade, and lower calls onDowngrade, whose default implementation throws.
     */
    private static final int DB_VERSION = 1;
    /**
     * A bare name, so Android places the file in the app's default database directory.
     */
    private static final String DB_NAME = "calnorex.sqlite";
    //会话表
    private static final String TABLE_CONVERSATION_MESSAGE = "conversation";
    /**
     * Every summary fetch, update and delete matches on this column, and the list read groups by
     * it.
     */
    private static final String COLUMN_CONVERSATION_ID = "conversion_id";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE = "conversion_message_chat_type";
    private static final String COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT = "conversion_message_unread_count";
    private static final String COLUMN_CONVERSATION_MESSAGE_DATETIME = "conversion_message_date_time";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME = "conversion_message_user_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_NICKNAME = "conversion_message_nick_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL = "conversion_message_thumbnail_url";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT = "conversion_message_content";
    private static final String COLUMN_CONVERSATION_MESSAGE_ISFRIEND = "conversion_message_isFriend";
    private static final String COLUMN_CONVERVATION_MESSAGE_FRIEND_URL = "conversion_message_friend_thumbnail_url";
    private static final String COLUMN_CONVERSATION_UUID = "conversion_message_uuid";
    private static final String COLUMN_CONVERSATION_ATTENDENCE = "conversation_attenceid";

    /**
     * Message table. Each row belongs to a summary through online_conversation_Id and carries its
     * own message id.
     */
    private static final String TABLE_ONLINE_CONVERSATION_MESSAGE = "online_conversation";
    private static final String COLUMN_ONLINE_ONVERSATION_ID = "online_conversation_Id";
    private static final String COLUMN_ONLINE_CONVERSATION_CATEGORY = "online_conversation_category";
    private static final String COLUMN_ONLINE_CONVERSATION_CONTENT = "online_conversation_content";
    private static final String COLUMN_ONLINE_CONVERSATION_DIRECTION = "online_conversation_direction";
    private static final String COLUMN_ONLINE_CONVERSATION_FROM = "online_conversation_from";
    private static final String COLUMN_ONLINE_CONVERSATION_TIMESTAMP = "online_conversation_timestamp";
    /**
     * IsExistsOnlineConversation looks up this column, so callers can tell whether a message is
     * already stored before inserting it.
     */
    private static final String COLUMN_ONLINE_CONVERSATION_MSGID = "online_conversation_msg_id";
    private static final String COLUMN_ONLINE_IMAGEPATH = "online_conversation_image_path";
    private static final String COLUMN_ONLINE_BIGEXPRESSION = "online_conversation_em_is_big_expression";
    private static final String COLUMN_ONLINE_BIGEXPRESSIONNAME = "online_conversation_em_is_big_expressionnam";
    private static final String COLUMN_ONLINE_VOICEPATH = "online_conversation_voice_path";
    /**
     * This column and the two coordinate columns are read back as text and parsed as numbers, so
     * each row must hold numeric text here.
     */
    private static final String COLUMN_ONLINE_VOICELENGTH = "online_conversation_voice_length";
    private static final String COLUMN_ONLINE_LATITUDE = "online_conversation_latitude";
    private static final String COLUMN_ONLINE_LONGITUDE = "online_conversation_longitude";
    private static final String COLUMN_ONLINE_ADDRESS = "online_conversation_locationAddress";
    //默认锁对象
    private static final byte[] _dbOperationLock = new byte[0];

    public EaseUISqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * TargetApi only silences the lint check; the five-argument super constructor exists from API
     * 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EaseUISqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }
   //constructor
    public EaseUISqliteDatabaseHelper(Context mContext) {
        super(mContext, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction and records the version only if it
     * succeeds. If the delegate fails, the file keeps version 0 and onCreate runs again on the
     * next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Same file as SqliteDatabaseHelper, whose onCreate makes every table, these included.
        new SqliteDatabaseHelper(null).onCreate(db);
    }

    /**
     * Empty, so raising DB_VERSION only records the new number, and existing tables and columns
     * stay as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void CreateOrUpdateTablesForDbVersion1(SQLiteDatabase db) {
    }

    //插入会话
    public long insertConversation(Conversation conversation) {
        synchronized (_dbOperationLock) {
            Cursor tCursor = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_CONVERSATION_MESSAGE, null);
            tCursor.moveToFirst();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CONVERSATION_ID, conversation.getConversationId());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE, conversation.getChatType());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME, conversation.getUserName());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT, conversation.getContent());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL, conversation.getThumbnailUrl());
            cv.put(COLUMN_CONVERSATION_MESSAGE_DATETIME, conversation.getChatTime());
            cv.put(COLUMN_CONVERSATION_MESSAGE_NICKNAME, conversation.getUserNickName());
            cv.put(COLUMN_CONVERSATION_MESSAGE_ISFRIEND, conversation.getIsFriend());
            cv.put(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL, conversation.getFriendThumbnailUrl());
            cv.put(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT,conversation.getUnReadCount());
            cv.put(COLUMN_CONVERSATION_UUID,conversation.getTransferServiceUUID());
            cv.put(COLUMN_CONVERSATION_ATTENDENCE,conversation.getAttendceId());

            tCursor.close();
            return getWritableDatabase().insert(TABLE_CONVERSATION_MESSAGE, null, cv);
        }
    }

    //修改会话信息
    public int updateConversation(Conversation conversation) {
        synchronized (_dbOperationLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CONVERSATION_ID, conversation.getConversationId());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE, conversation.getChatType());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME, conversation.getUserName());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT, conversation.getContent());
            cv.put(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL, conversation.getThumbnailUrl());
            cv.put(COLUMN_CONVERSATION_MESSAGE_DATETIME, conversation.getChatTime());
            cv.put(COLUMN_CONVERSATION_MESSAGE_NICKNAME, conversation.getUserNickName());
            cv.put(COLUMN_CONVERSATION_MESSAGE_ISFRIEND, conversation.getIsFriend());
            cv.put(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL, conversation.getFriendThumbnailUrl());
            cv.put(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT,conversation.getUnReadCount());
            cv.put(COLUMN_CONVERSATION_UUID,conversation.getTransferServiceUUID());
            cv.put(COLUMN_CONVERSATION_ATTENDENCE,conversation.getAttendceId());

            // String.valueOf turns a null id into the text "null", which then matches only a row
            // that stores that exact text.
            return getWritableDatabase().update(TABLE_CONVERSATION_MESSAGE, cv, COLUMN_CONVERSATION_ID + "=?", new String[]{String.valueOf(conversation.getConversationId())});
        }
    }


    //根据会话Id，获取会话对象
    public Conversation getConverSation(String conversationId) {
        String[] colum = new String[]{COLUMN_CONVERSATION_ID, COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE, COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME, COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT, COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL,
                COLUMN_CONVERSATION_MESSAGE_DATETIME, COLUMN_CONVERSATION_MESSAGE_NICKNAME, COLUMN_CONVERSATION_MESSAGE_ISFRIEND, COLUMN_CONVERVATION_MESSAGE_FRIEND_URL,COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT,COLUMN_CONVERSATION_UUID,COLUMN_CONVERSATION_ATTENDENCE};
        String[] selectionArgs = new String[]{conversationId};
        // This read runs outside _dbOperationLock, so it can run while another thread is writing.
        Cursor cursor = getReadableDatabase().query(TABLE_CONVERSATION_MESSAGE, colum, COLUMN_CONVERSATION_ID + "=?", selectionArgs, null, null, null);
        Conversation mConversationMessage = null;
        if (cursor.moveToFirst()) {
            mConversationMessage = new Conversation();
            mConversationMessage.setConversationId(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_ID)));

            mConversationMessage.setChatType(cursor.getInt(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE)));

            mConversationMessage.setUserName(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME)));

            mConversationMessage.setContent(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT)));

            mConversationMessage.setThumbnailUrl(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL)));

            mConversationMessage.setChatTime(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_DATETIME)));

            mConversationMessage.setUserNickName(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_NICKNAME)));

            mConversationMessage.setIsFriend(cursor.getInt(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_ISFRIEND)));
            mConversationMessage.setFriendThumbnailUrl(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL)));

            mConversationMessage.setUnReadCount(cursor.getInt(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT)));

            mConversationMessage.setTransferServiceUUID(cursor.getString(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_UUID)));

            mConversationMessage.setAttendceId(cursor.getInt(cursor
                    .getColumnIndex(COLUMN_CONVERSATION_ATTENDENCE)));
        }
        cursor.close();
        return mConversationMessage;
    }

    //获取会话表中所有会话内容
    public ArrayList<Conversation> getAllConversation(int pageIndex) {
        // With this page size, page 1 holds up to 100000 summaries. pageIndex 1 gives offset 0,
        // and pageIndex 3 gives offset 200000.
        int PAGE_SIZE = 100000;
        int OFF_SET = (pageIndex - 1) * PAGE_SIZE;
        ArrayList<Conversation> tList = null;
        // Counts the whole table only to choose between null and a list. An empty table yields
        // null, not an empty list, so callers must check for null.
        Cursor tCursor = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_CONVERSATION_MESSAGE, null);
        tCursor.moveToFirst();

        if (tCursor.getInt(tCursor.getColumnIndex("TC")) > 0) {
            tList = new ArrayList<Conversation>();

            // Grouping by conversation id returns one row per conversation. Rows are then sorted by the
            // stored date-time column, newest first.
            Cursor tCursorList = getReadableDatabase().rawQuery("select * from " + TABLE_CONVERSATION_MESSAGE + " group by " + COLUMN_CONVERSATION_ID + "  order by " + COLUMN_CONVERSATION_MESSAGE_DATETIME + " desc limit " + PAGE_SIZE + " offset " + OFF_SET, null);
            // If the offset is past the last row, moveToFirst fails and isAfterLast is true, so
            // the loop is skipped. A non-empty table can therefore still give an empty list for a
            // later page.
            tCursorList.moveToFirst();
            while (!tCursorList.isAfterLast()) {
                Conversation mConversationMessage = new Conversation();
                mConversationMessage.setConversationId(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_ID)));

                mConversationMessage.setChatType(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE)));

                mConversationMessage.setUserName(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME)));

                mConversationMessage.setContent(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT)));

                mConversationMessage.setThumbnailUrl(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL)));

                mConversationMessage.setChatTime(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_DATETIME)));

                mConversationMessage.setUserNickName(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_NICKNAME)));

                mConversationMessage.setIsFriend(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_ISFRIEND)));
                mConversationMessage.setFriendThumbnailUrl(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL)));

                mConversationMessage.setUnReadCount(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT)));

                mConversationMessage.setTransferServiceUUID(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_UUID)));

                mConversationMessage.setAttendceId(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_CONVERSATION_ATTENDENCE)));
                tList.add(mConversationMessage);
                tCursorList.moveToNext();
            }
            tCursor.close();
            tCursorList.close();
        } else {
            tCursor.close();
            tList = null;
        }
        return tList;
    }

    //删除会话表中的一条记录
    public int deleteConversation(String conversationId) {
        // Returns the number of summary rows removed. Messages stored under that id stay in the
        // message table; deleteOnlineConversation removes them.
        synchronized (_dbOperationLock) {
            return getWritableDatabase().delete(TABLE_CONVERSATION_MESSAGE, COLUMN_CONVERSATION_ID + "=?", new String[]{conversationId});
        }
    }

    //清空会话列表记录
    public int deleteAllConversation() {
        // Removes the summary rows only and returns how many were removed; the message table is
        // left as it is.
        synchronized (_dbOperationLock) {
            return getWritableDatabase().delete(TABLE_CONVERSATION_MESSAGE, "", null);
        }
    }

    //插入会话消息
    public long insertOnlineConversation(OnlineConversation conversation) {
        synchronized (_dbOperationLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ONLINE_ONVERSATION_ID, conversation.getConversationId());
            cv.put(COLUMN_ONLINE_CONVERSATION_CONTENT, conversation.getContent());
            cv.put(COLUMN_ONLINE_CONVERSATION_FROM, conversation.getFrom());
            cv.put(COLUMN_ONLINE_CONVERSATION_DIRECTION, conversation.getDirection());
            cv.put(COLUMN_ONLINE_CONVERSATION_CATEGORY, conversation.getCategory());
            cv.put(COLUMN_ONLINE_CONVERSATION_TIMESTAMP, conversation.getTimeStamp());
            cv.put(COLUMN_ONLINE_CONVERSATION_MSGID, conversation.getMsgId());
            cv.put(COLUMN_ONLINE_BIGEXPRESSION,conversation.getEm_is_big_expression());
            cv.put(COLUMN_ONLINE_IMAGEPATH,conversation.getImage_path());
            cv.put(COLUMN_ONLINE_VOICEPATH,conversation.getVoice_path());
            cv.put(COLUMN_ONLINE_VOICELENGTH,conversation.getVoice_length());
            cv.put(COLUMN_ONLINE_LATITUDE,conversation.getConversation_latitude());
            cv.put(COLUMN_ONLINE_LONGITUDE,conversation.getConversation_longitude());
            cv.put(COLUMN_ONLINE_ADDRESS,conversation.getConversation_locationAddress());
            cv.put(COLUMN_ONLINE_BIGEXPRESSIONNAME,conversation.getEm_is_big_expressionname());
            return getWritableDatabase().insert(TABLE_ONLINE_CONVERSATION_MESSAGE, null, cv);
        }
    }

    //根据会话Id获取会话消息
    public ArrayList<OnlineConversation> getOnlineConversationList(String onlineconversationId, int pageIndex) {
        int PAGE_SIZE = 100000;
        int OFF_SET = (pageIndex - 1) * PAGE_SIZE;
        ArrayList<OnlineConversation> tList = null;
        // Counts the messages of every conversation, not just this one. An empty table gives null,
        // while a non-empty table with no rows for this id gives an empty list.
        Cursor tCursor = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_ONLINE_CONVERSATION_MESSAGE, null);
        tCursor.moveToFirst();

        if (tCursor.getInt(tCursor.getColumnIndex("TC")) > 0) {
            tList = new ArrayList<OnlineConversation>();

            // Ascending by timestamp, so oldest first. The page arithmetic is the same as in
            // getAllConversation, and the id is bound as a query argument.
            Cursor tCursorList = getReadableDatabase().rawQuery("select * from " + TABLE_ONLINE_CONVERSATION_MESSAGE + " where " + COLUMN_ONLINE_ONVERSATION_ID + "=?" + " order by " + COLUMN_ONLINE_CONVERSATION_TIMESTAMP + " limit " + PAGE_SIZE + " offset " + OFF_SET, new String[]{String.valueOf(onlineconversationId)});
            tCursorList.moveToFirst();
            while (!tCursorList.isAfterLast()) {
                OnlineConversation mConversationMessage = new OnlineConversation();
                mConversationMessage.setConversationId(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_ONVERSATION_ID)));

                mConversationMessage.setContent(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_CONTENT)));

                mConversationMessage.setFrom(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_FROM)));

                mConversationMessage.setDirection(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_DIRECTION)));

                mConversationMessage.setCategory(tCursorList.getInt(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_CATEGORY)));

                mConversationMessage.setTimeStamp(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_TIMESTAMP)));


                mConversationMessage.setMsgId(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_CONVERSATION_MSGID)));

                mConversationMessage.setEm_is_big_expression(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_BIGEXPRESSION)));

                mConversationMessage.setImage_path(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_IMAGEPATH)));


                mConversationMessage.setVoice_path(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_VOICEPATH)));

                // parseInt throws NumberFormatException on a null or non-numeric stored value, and
                // that exception ends the whole read with no list returned.
                mConversationMessage.setVoice_length(Integer.parseInt(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_VOICELENGTH))));

                // Latitude and longitude follow the same rule with parseDouble: a stored value
                // that is null or not numeric aborts the read.
                mConversationMessage.setConversation_latitude(Double.parseDouble(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_LATITUDE))));

                mConversationMessage.setConversation_longitude(Double.parseDouble(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_LONGITUDE))));

                mConversationMessage.setConversation_locationAddress(tCursorList.getString(tCursorList
                        .getColumnIndex(COLUMN_ONLINE_ADDRESS)));


                tList.add(mConversationMessage);
                tCursorList.moveToNext();
            }
            tCursor.close();
            tCursorList.close();
        } else {
            tCursor.close();
            tList = null;
        }
        return tList;
    }

    //根据消息Id，判断是否存在
    public boolean IsExistsOnlineConversation(String msgId){
        boolean result = false;
        String sql = "select "+COLUMN_ONLINE_CONVERSATION_MSGID+" from "+TABLE_ONLINE_CONVERSATION_MESSAGE+" where "+COLUMN_ONLINE_CONVERSATION_MSGID+"=?";
        // A null msgId becomes the text "null" through String.valueOf. getCount runs the query and
        // counts the matches; any count above zero means the id is stored.
        Cursor cursor = getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(msgId)});
        if(cursor.getCount()>0){
            result = true;
            cursor.close();
        }else{
            cursor.close();
        }
        return result;
    }

     /**
      * Removes every message of the given conversation and returns how many were removed. The
      * summary row stays, and EaseCommon widens the count to long.
      */
     public int deleteOnlineConversation(String onlineconversationId){
          synchronized (_dbOperationLock){
              return getWritableDatabase().delete(TABLE_ONLINE_CONVERSATION_MESSAGE,COLUMN_ONLINE_ONVERSATION_ID + "=?", new String[]{onlineconversationId});
          }
     }
}
