/*
 * Owns the app's local SQLite database through SQLiteOpenHelper and maps User and EventMessage
 * objects to and from its rows. onCreate builds four tables: a user table, a per-event message
 * table, a conversation table and an online conversation table; onUpgrade also creates the last
 * one when coming from version 6. Insert, update and delete methods build ContentValues from the
 * column constants and run inside a static lock shared by every instance, while read methods take
 * no lock. The user and event-message reads first count the rows in the whole table and return
 * null when it is empty; otherwise they open a second cursor for the data.
 */
package calnorex.abeasy.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;

import java.util.ArrayList;

public class SqliteDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "calnorex.sqlite";// 数据库名称
    /**
     * The one-argument constructor passes this value. SQLiteOpenHelper calls onUpgrade, with the
     * stored version as oldVersion, only when this number is higher than the version recorded in
     * the database file.
     */
    private static final int DB_VERSION = 1;// 数据库版本

    // user表字段名
    private static final String COLUMN_USER_ID = "Id";
    /**
     * The column constants are used both in the create statements and in every query. A rename
     * here changes the schema only for newly created databases; existing files keep the old column
     * name, and queries against the new one fail there.
     */
    private static final String COLUMN_USER_GUID = "Guid";
    private static final String COLUMN_USER_USER_ACCOUNT = "UserAccount";
    private static final String COLUMN_USER_PWD = "Password";
    private static final String COLUMN_USER_MOBILEPHONE = "MobilePhone";
    private static final String COLUMN_USER_NAME = "Name";
    private static final String COLUMN_USER_NICKNAME = "NickName";
    private static final String COLUMN_USER_ICON_URL = "IconUrl";
    private static final String COLUMN_USER_CALNOREX_RADIUS = "CalnoRexRadius";
    private static final String COLUMN_USER_DISCOVERABLE_STRANGER = "DiscoverableStranger";
    private static final String COLUMN_USER_GENDER = "Gender";
    private static final String COLUMN_USER_AGE = "Age";
    private static final String COLUMN_USER_REGION = "Region";
    private static final String COLUMN_USER_TOKEN = "Token";

    // user_info表
    private static final String TABLE_USER = "user_info";
    // EventMessage表字段名
    private static final String COLUMN_EVENT_MESSAGE_ORDERNUM = "orderNum";
    /**
     * orderNum is the autoincrement primary key of the event message table and is never set on
     * insert. Its rising values give the order used when messages are read back.
     */
    private static final String COLUMN_EVENT_ID = "EventId";
    private static final String COLUMN_CREATE_TIME = "CreatedTime";
    private static final String COLUMN_MESSAGE_CONTENT = "MessageContent";
    private static final String COLUMN_MESSAGE_ISSEND = "IsSend";
    private static final String COLUMN_MESSAGE_MSGTYPE = "MsgType";
    private static final String COLUMN_MESSAGE_SENDUSER = "SendUser";
    private static final String COLUMN_MESSAGE_VIDEOPICPATH = "VideoPicPath";
    private static final String COLUMN_MESSAGE_TIMESTAMP = "TimeStamp";
    private static final String COLUMN_MESSAGE_SENDUSERID = "SendUserId";
    // EventMessage表
    private static final String TABLE_EVENT_MESSAGE= "event_message_info";
    
    // 本地conversation表
    private static final String TABLE_CONVERSATION_MESSAGE= "conversation";
    // conversation表字段名
    private static final String COLUMN_CONVERSATION_ID="conversion_id"; 
    /**
     * The conversation table has no primary key or unique column, so nothing in its definition
     * stops two rows with the same conversion_id.
     */
    private static final String COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT="conversion_message_unread_count";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE="conversion_message_chat_type";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT="conversion_message_content";
    private static final String COLUMN_CONVERSATION_MESSAGE_DATETIME="conversion_message_date_time";
    private static final String COLUMN_CONVERSATION_MESSAGE_NICKNAME="conversion_message_nick_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME="conversion_message_user_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL="conversion_message_thumbnail_url";
    private static final String COLUMN_CONVERVATION_MESSAGE_FRIEND_URL="conversion_message_friend_thumbnail_url";
    private static final String COLUMN_CONVERSATION_MESSAGE_ISFRIEND="conversion_message_isFriend";
    private static final String COLUMN_CONVERSATION_UUID="conversion_message_uuid";
    
    //本地conversation_attendence
    private static final String COLUMN_CONVERSATION_ATTENDENCE="conversation_attenceid";

    // 本地在线消息表
    private static final String TABLE_ONLINE_CONVERSATION_MESSAGE = "online_conversation";
    // 在线消息表字段名
    private static final String COLUMN_ONLINE_ONVERSATION_ID = "online_conversation_Id";
    /**
     * These online conversation columns are all created by CreateOrUpdateTablesForDbVersion4, and
     * that table has no key either.
     */
    private static final String COLUMN_ONLINE_CONVERSATION_CONTENT = "online_conversation_content";
    private static final String COLUMN_ONLINE_CONVERSATION_FROM = "online_conversation_from";
    private static final String COLUMN_ONLINE_CONVERSATION_DIRECTION = "online_conversation_direction";
    private static final String COLUMN_ONLINE_CONVERSATION_CATEGORY = "online_conversation_category";
    private static final String COLUMN_ONLINE_CONVERSATION_TIMESTAMP = "online_conversation_timestamp";
    private static final String COLUMN_ONLINE_CONVERSATION_MSGID = "online_conversation_msg_id";
    private static final String COLUMN_ONLINE_BIGEXPRESSION = "online_conversation_em_is_big_expression";
    private static final String COLUMN_ONLINE_IMAGEPATH = "online_conversation_image_path";
    private static final String COLUMN_ONLINE_VOICEPATH = "online_conversation_voice_path";
    private static final String COLUMN_ONLINE_VOICELENGTH = "online_conversation_voice_length";
    private static final String COLUMN_ONLINE_LATITUDE = "online_conversation_latitude";
    private static final String COLUMN_ONLINE_LONGITUDE = "online_conversation_longitude";
    private static final String COLUMN_ONLINE_ADDRESS = "online_conversation_locationAddress";
    private static final String COLUMN_ONLINE_BIGEXPRESSIONNAME = "online_conversation_em_is_big_expressionnam";

    /**
     * A zero-length array used purely as a monitor. Being static, it serialises writes from every
     * helper instance in the process. Readers never take it, so a read can run between two writes.
     */
    private static final byte[] _dbOperationLock = new byte[0];

    /**
     * Lets the caller pick the file name and version instead of the defaults; onCreate and
     * onUpgrade still build the same tables.
     */
    public SqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context,name,factory,version);
    }

    /**
     * The error-handler overload of SQLiteOpenHelper exists only from API 11, which the annotation
     * records for lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
    {
        super(context,name,factory,version,errorHandler);
    }

    /**
     * The usual constructor: opens calnorex.sqlite at DB_VERSION with the default cursor factory.
     */
    public SqliteDatabaseHelper(Context context)
    {
        super(context,DB_NAME,null,DB_VERSION);
    }

    /**
     * Called once, when the database file has no schema yet. Both helpers issue plain create table
     * statements without if not exists, so they must not run on a database that already has these
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        CreateOrUpdateTablesForDbVersion1(db);
        CreateOrUpdateTablesForDbVersion4(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only an oldVersion of 6 is handled, by adding the online conversation table. Any other
        // old version leaves the schema as it is, and newVersion is not consulted.
        switch (oldVersion)
        {
            case 6:
                CreateOrUpdateTablesForDbVersion4(db);
                break;

        }
    }

    /**
     * 创建版本一要使用的数据库表
     */
    private void CreateOrUpdateTablesForDbVersion1(SQLiteDatabase db)
    {
        // Id is a plain integer with no primary key or unique constraint, so each insertUser call
        // adds a row even when a row with the same Id exists.
        String sql_user = "create table " + TABLE_USER + "(" + COLUMN_USER_ID + " integer" // id
                + ", " + COLUMN_USER_GUID + " varchar(100)" // userGuid
                + ", " + COLUMN_USER_USER_ACCOUNT + " varchar(100)" // userAccount
                + ", " + COLUMN_USER_PWD + " varchar(100)" // password
                + ", " + COLUMN_USER_TOKEN + " varchar(1000)" // token
                + ", " + COLUMN_USER_MOBILEPHONE + " varchar(100)" // mobile
                + ", " + COLUMN_USER_NAME + " varchar(100)" // name
                + ", " + COLUMN_USER_NICKNAME + " varchar(100)" // nickName
                + ", " + COLUMN_USER_ICON_URL + " varchar(1000)" // iconUrl
                + ", " + COLUMN_USER_CALNOREX_RADIUS + " integer" // calnoRexRadius
                + ", " + COLUMN_USER_DISCOVERABLE_STRANGER + " integer" // discoverableForStranger
                + ", " + COLUMN_USER_GENDER + " integer" // gender
                + ", " + COLUMN_USER_AGE + " integer" // age
                + ", " + COLUMN_USER_REGION + " varchar(200)" // region
                + ")";
        db.execSQL(sql_user);

        // AUTOINCREMENT makes orderNum strictly increase with each insert, so ordering by it
        // returns messages in insertion order.
        String sql_event_message = "create table " + TABLE_EVENT_MESSAGE + "(" + COLUMN_EVENT_MESSAGE_ORDERNUM
                + " integer" + " PRIMARY KEY AUTOINCREMENT" + ", " + COLUMN_EVENT_ID + " integer" + ", " + COLUMN_MESSAGE_ISSEND
                + " integer" + ", " + COLUMN_MESSAGE_MSGTYPE + " integer" + ", " + COLUMN_MESSAGE_SENDUSER + " varchar(200)"
                + ", " + COLUMN_MESSAGE_VIDEOPICPATH + " varchar(500)" + ", " + COLUMN_MESSAGE_CONTENT + " varchar(5000)"
                + ", " + COLUMN_CREATE_TIME + " varchar(200)" + ", " + COLUMN_MESSAGE_TIMESTAMP + " varchar(200)" + ", "
                + COLUMN_MESSAGE_SENDUSERID + " integer" + ")";
                
        db.execSQL(sql_event_message);
        
        // The varchar lengths are kept in the schema text, but SQLite does not enforce them.
        String sql_conversation="create table "+TABLE_CONVERSATION_MESSAGE+"("+COLUMN_CONVERSATION_ID
        		+" varchar(200)"+", "+COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE+" integer"
        		+", "+COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME+" varchar(200)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT+" varchar(500)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL+" varchar(500)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_DATETIME+" varchar(500)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_NICKNAME+" varchar(50)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_ISFRIEND+" integer"+", "
        		+COLUMN_CONVERVATION_MESSAGE_FRIEND_URL+" varchar(500)"+", "
        		+COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT+" integer"+", "
        		+COLUMN_CONVERSATION_UUID+" varchar(200)"+", "
        		+COLUMN_CONVERSATION_ATTENDENCE+" integer)";
        db.execSQL(sql_conversation);
    }

    /**
     * 检查列是否存在
     */
    private boolean CheckColumnExist(SQLiteDatabase db, String tableName, String columnName)
    {
        // The result stays false when the query throws, for example when the table does not exist;
        // the exception is only logged.
        boolean result = false;
        Cursor cursor = null;

        try
        {
            // 只取表结构，不取数据
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // A query with LIMIT 0 reads no rows, yet the cursor still lists every column of the
            // table, so getColumnIndex returns -1 exactly when the column is absent.
            result = (cursor != null && cursor.getColumnIndex(columnName) != -1);

        }
        catch (Exception e)
        {
            Log.e("SqliteDatabaseHelper","checkColumnExists1..." + e.getMessage());

        }
        finally
        {
            // The cursor is closed in finally, so it is released even after an exception.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * 创建版本四要使用的数据库表 本地在线消息
     * 
     * @param db
     *            数据库
     */
    private void CreateOrUpdateTablesForDbVersion4(SQLiteDatabase db)
    {
        // Several columns are declared as vachar. SQLite gives any declared type containing CHAR
        // text affinity, so they store values like the varchar columns.
        String sql_conversation = "create table " + TABLE_ONLINE_CONVERSATION_MESSAGE + "(" + COLUMN_ONLINE_ONVERSATION_ID
                + " varchar(200)" + ", " + COLUMN_ONLINE_CONVERSATION_CONTENT + " varchar(500)" + ", "
                + COLUMN_ONLINE_CONVERSATION_FROM + " varchar(200)" + ", " + COLUMN_ONLINE_CONVERSATION_DIRECTION + " integer"
                + ", " + COLUMN_ONLINE_CONVERSATION_CATEGORY + " integer" + ", " + COLUMN_ONLINE_CONVERSATION_TIMESTAMP
                + " varchar(200)" + ", " + COLUMN_ONLINE_CONVERSATION_MSGID + " varchar(200)" + ", " + COLUMN_ONLINE_BIGEXPRESSION
                + " vachar(200)" + ", " + COLUMN_ONLINE_IMAGEPATH + " vachar(200)" + ", " + COLUMN_ONLINE_VOICEPATH + " vachar(200)"
                + ", " + COLUMN_ONLINE_VOICELENGTH + " vachar(200)" + ", " + COLUMN_ONLINE_LATITUDE + " vachar(200)" + ", "
                + COLUMN_ONLINE_LONGITUDE + " vachar(200)" + ", " + COLUMN_ONLINE_ADDRESS + " vachar(200)" + ", "
                + COLUMN_ONLINE_BIGEXPRESSIONNAME + " vachar(200)" + ")";

        db.execSQL(sql_conversation);
    }

    // /////////////////////user表/////////////////////////
    public long insertUser(User user)
    {
        // Holds the shared lock while building the values and inserting. The row is appended,
        // never merged with an existing one.
        synchronized (_dbOperationLock)
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID,user.getId());
            cv.put(COLUMN_USER_GUID,user.getUserGuid());
            cv.put(COLUMN_USER_USER_ACCOUNT,user.getUserAccount());
            cv.put(COLUMN_USER_TOKEN,user.getToken());
            cv.putNull(COLUMN_USER_PWD); // nothing reads the password back, so none is kept on the device
            cv.put(COLUMN_USER_MOBILEPHONE,user.getMobile());
            cv.put(COLUMN_USER_NAME,user.getName());
            cv.put(COLUMN_USER_NICKNAME,user.getNickName());
            cv.put(COLUMN_USER_ICON_URL,user.getThumbnailUrl());
            cv.put(COLUMN_USER_CALNOREX_RADIUS,user.getCalnoRexRadius());
            cv.put(COLUMN_USER_DISCOVERABLE_STRANGER,user.getDiscoverableForStranger());
            cv.put(COLUMN_USER_GENDER,user.getGender());
            cv.put(COLUMN_USER_AGE,user.getAge());
            cv.put(COLUMN_USER_REGION,user.getRegion());

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            return this.getWritableDatabase().insert(TABLE_USER,null,cv);
        }
    }

    public User getUser()
    {
        User user = null;
        // The count query uses the alias TC, read back by name below. When the count is zero the
        // method skips the data query and returns null.
        Cursor countCursor = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_USER,null);
        countCursor.moveToFirst();
        if (countCursor.getInt(countCursor.getColumnIndex("TC")) > 0)
        {
            // limit 0,1 takes only the first row and there is no order by, so with several user
            // rows the one returned is whichever SQLite yields first.
            Cursor cursor = getReadableDatabase().rawQuery("select * from " + TABLE_USER + " limit 0,1",null);
            cursor.moveToFirst();
            user = new User();
            user.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID)));
            user.setUserGuid(cursor.getString(cursor.getColumnIndex(COLUMN_USER_GUID)));
            user.setUserAccount(cursor.getString(cursor.getColumnIndex(COLUMN_USER_USER_ACCOUNT)));
            user.setToken(cursor.getString(cursor.getColumnIndex(COLUMN_USER_TOKEN)));
            // insertUser and updateUser both store null in this column, so rows they wrote give a
            // null password here.
            user.setPassword(cursor.getString(cursor.getColumnIndex(COLUMN_USER_PWD)));
            user.setMobile(cursor.getString(cursor.getColumnIndex(COLUMN_USER_MOBILEPHONE)));
            user.setName(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
            user.setNickName(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NICKNAME)));
            user.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ICON_URL)));
            user.setCalnoRexRadius(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_CALNOREX_RADIUS)));
            user.setDiscoverableForStranger(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_DISCOVERABLE_STRANGER)));
            user.setGender(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_GENDER)));
            user.setAge(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_AGE)));
            user.setRegion(cursor.getString(cursor.getColumnIndex(COLUMN_USER_REGION)));
            // Both cursors are closed on the found path. The else branch closes only the count
            // cursor, which is all it opened.
            cursor.close();
            countCursor.close();
        }
        else
        {
            countCursor.close();
        }

        return user;
    }

    /**
     * Matches the row by Id and rewrites every column, Id included with its own value. Returns the
     * number of rows changed, so 0 means no row has that Id and nothing is inserted.
     */
    public int updateUser(User user)
    {
        synchronized (_dbOperationLock)
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID,user.getId());
            cv.put(COLUMN_USER_GUID,user.getUserGuid());
            cv.put(COLUMN_USER_USER_ACCOUNT,user.getUserAccount());
            cv.put(COLUMN_USER_TOKEN,user.getToken());
            cv.putNull(COLUMN_USER_PWD); // nothing reads the password back, so none is kept on the device
            cv.put(COLUMN_USER_MOBILEPHONE,user.getMobile());
            cv.put(COLUMN_USER_NAME,user.getName());
            cv.put(COLUMN_USER_NICKNAME,user.getNickName());
            cv.put(COLUMN_USER_ICON_URL,user.getThumbnailUrl());
            cv.put(COLUMN_USER_CALNOREX_RADIUS,user.getCalnoRexRadius());
            cv.put(COLUMN_USER_DISCOVERABLE_STRANGER,user.getDiscoverableForStranger());
            cv.put(COLUMN_USER_GENDER,user.getGender());
            cv.put(COLUMN_USER_AGE,user.getAge());
            cv.put(COLUMN_USER_REGION,user.getRegion());

            return this.getWritableDatabase().update(TABLE_USER,cv,COLUMN_USER_ID + "=?",new String[] { String.valueOf(user.getId()) });
        }
    }

    /**
     * 删除用户表中的全部记录
     */
    public int deleteUser()
    {
        synchronized (_dbOperationLock)
        {
            // Passing the literal 1 as the where clause deletes every row and makes delete return
            // the count removed, for example 1 after a single insertUser.
            return getWritableDatabase().delete(TABLE_USER,"1",null);
        }
    }

    // /////////////////////event_message_info表/////////////////////////
    public long insertEventMessage(EventMessage eventMessage)
    {
        // orderNum is left out of the values so SQLite assigns the next autoincrement number.
        // Returns the new row id, or -1 on failure.
        synchronized (_dbOperationLock)
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_EVENT_ID,eventMessage.getEventId());
            cv.put(COLUMN_CREATE_TIME,eventMessage.getCreatedTime());
            cv.put(COLUMN_MESSAGE_CONTENT,eventMessage.getMessageContent());
            cv.put(COLUMN_MESSAGE_ISSEND,eventMessage.getIsSend());
            cv.put(COLUMN_MESSAGE_MSGTYPE,eventMessage.getMsgType());
            cv.put(COLUMN_MESSAGE_SENDUSER,eventMessage.getSendUser());
            cv.put(COLUMN_MESSAGE_VIDEOPICPATH,eventMessage.getVideoPicPath());
            cv.put(COLUMN_MESSAGE_TIMESTAMP,eventMessage.getTimeStamp());
            cv.put(COLUMN_MESSAGE_SENDUSERID,eventMessage.getSendUserId());

            return this.getWritableDatabase().insert(TABLE_EVENT_MESSAGE,null,cv);
        }
    }

    /**
     * Returns null when the table is empty, and an empty list when it has rows but none for
     * eventId, because the count checks the whole table rather than this event.
     */
    public ArrayList<EventMessage> getAllEventMessages(long eventId, int pageIndex)
    {
        ArrayList<EventMessage> eventMessages=null;
        int _pageSize=100000;
        Cursor countCursor = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_EVENT_MESSAGE,null);
        countCursor.moveToFirst();
        if (countCursor.getInt(countCursor.getColumnIndex("TC")) > 0)
        {
            eventMessages = new ArrayList<EventMessage>();
            // pageIndex is 1-based: with a page size of 100000, page 1 reads from offset 0 and
            // page 2 from offset 100000, ordered by orderNum.
            Cursor cursor = getReadableDatabase().rawQuery(
                    "select * from " + TABLE_EVENT_MESSAGE + " where " + COLUMN_EVENT_ID + "=" + eventId+" order by "
                     + COLUMN_EVENT_MESSAGE_ORDERNUM+"  limit "+_pageSize+" offset "+(pageIndex-1)*_pageSize,null);
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                EventMessage EM=new EventMessage();
                // The event id comes from the argument rather than the column; the where clause
                // makes them equal. orderNum is not copied into the object.
                EM.setEventId(eventId);
                EM.setCreatedTime(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_TIME)));
                EM.setMessageContent(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_CONTENT)));
                EM.setIsSend(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_ISSEND)));
                EM.setMsgType(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_MSGTYPE)));
                EM.setSendUser(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_SENDUSER)));
                EM.setVideoPicPath(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_VIDEOPICPATH)));
                EM.setTimeStamp(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_TIMESTAMP)));
                EM.setSendUserId(cursor.getLong(cursor.getColumnIndex(COLUMN_MESSAGE_SENDUSERID)));
                eventMessages.add(EM);
                cursor.moveToNext();
            }
            countCursor.close();
            cursor.close();
        }
        else
        {
            countCursor.close();
        }
        return eventMessages;
    }

    /**
     * Checks for any message with this timestamp across all events, not just one. String.valueOf
     * turns a null timeStamp into the text null, so a null argument matches only rows storing that
     * word.
     */
    public boolean IsExistsEventMessage(String timeStamp)
    {
        boolean isExists=false;
        Cursor cursor=getReadableDatabase().rawQuery("select count(1) as 'TC' from "+TABLE_EVENT_MESSAGE
                +" where "+COLUMN_MESSAGE_TIMESTAMP+"=?", new String[] { String.valueOf(timeStamp) });
        cursor.moveToFirst();
        if(cursor.getInt(cursor.getColumnIndex("TC"))>0)
        {
            isExists=true;
        }
        cursor.close();
        return isExists;
    }

    /**
     * Counts the messages of one event with this exact CreatedTime. eventId is concatenated as a
     * number, while createdTime is bound as a parameter.
     */
    public boolean IsExistsEventMessageByCreatedTime(long eventId,String createdTime)
    {
        boolean isExists=false;
        Cursor cursor=getReadableDatabase().rawQuery("select count(1) as 'TC' from "+TABLE_EVENT_MESSAGE
                +" where "+COLUMN_EVENT_ID+"="+String.valueOf(eventId)+" and "+COLUMN_CREATE_TIME+"=?",
                new String[] { String.valueOf(createdTime) });
        cursor.moveToFirst();
        if(cursor.getInt(cursor.getColumnIndex("TC"))>0)
        {
            isExists=true;
        }
        cursor.close();
        return isExists;
    }
    
    /**
     * Matches only rows within one event whose SendUser equals the fixed literal in the query and
     * whose content equals messageContent.
     */
    public boolean IsExistsEventMessageSystem(long eventId,String messageContent)
    {
        boolean isExists=false;
        Cursor cursor=getReadableDatabase().rawQuery("select count(1) as 'TC' from "+TABLE_EVENT_MESSAGE
                +" where "+COLUMN_EVENT_ID+"="+String.valueOf(eventId)+" and "+COLUMN_MESSAGE_SENDUSER
                +"='小泛' and "+COLUMN_MESSAGE_CONTENT+"=?", new String[] { String.valueOf(messageContent) });
        cursor.moveToFirst();
        if(cursor.getInt(cursor.getColumnIndex("TC"))>0)
        {
            isExists=true;
        }
        cursor.close();
        return isExists;
    }

    public int DeleteEventById(long eventId)
    {
        synchronized (_dbOperationLock)
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_EVENT_ID, eventId);
            // Deletes every message of the event and returns how many rows were removed, or 0 if
            // there were none.
            return getWritableDatabase().delete(TABLE_EVENT_MESSAGE,COLUMN_EVENT_ID + "=?", new String[] { String.valueOf(eventId) });
        }
    }
}
