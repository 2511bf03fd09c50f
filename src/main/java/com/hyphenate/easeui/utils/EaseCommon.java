/*
 * Gives callers one object through which conversation summaries and their stored messages are
 * written, read and removed. Each method passes its arguments straight to the SQLite helper built
 * in the constructor and returns that helper's result. Summary lists come back newest first and
 * message lists by conversation id; both come back null when their table holds no rows.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;

import java.util.ArrayList;
import java.util.List;

public class EaseCommon {
    private Context mContext;
    private  EaseUISqliteDatabaseHelper eEaseUISqliteDatabaseHelper ;

    /**
     * Each instance opens its own helper on the same database file. The helper's write lock is
     * static, so writes made through separate instances still run one at a time.
     */
    public EaseCommon(Context mContext) {
        this.mContext = mContext;
        eEaseUISqliteDatabaseHelper = new EaseUISqliteDatabaseHelper(mContext);

    }

    //添加会话
    public long  InsertConversation(Conversation conversation){
       return eEaseUISqliteDatabaseHelper.insertConversation(conversation);
    }

    //修改会话
    public long UpdtaeConversation(Conversation conversation){
        // Returns the helper's int row count widened to long. 0 means no summary had that id, and
        // nothing is created in that case.
        return eEaseUISqliteDatabaseHelper.updateConversation(conversation);
    }
    //根据会话ID，获取会话
    public Conversation getConversation(String conversionID){
        return eEaseUISqliteDatabaseHelper.getConverSation(conversionID);
    }

    //获取所有会话
    public List<Conversation> GetConversationList(int pageIndex) {
        return eEaseUISqliteDatabaseHelper.getAllConversation(pageIndex);
    }

    //删除会话
    public int DeleteConversation(String conversationId) {
       return eEaseUISqliteDatabaseHelper.deleteConversation(conversationId);
    }

    //清空聊天记录
    public int DeleteAllConversation(){
       return eEaseUISqliteDatabaseHelper.deleteAllConversation();
    }

    //添加会话消息
    public long insertOnlineConversation(OnlineConversation conversation) {
        return eEaseUISqliteDatabaseHelper.insertOnlineConversation(conversation);
    }

    //根据会话Id获取会话消息列表
    public ArrayList<OnlineConversation> getOnlineConversationList(String onlineConversationId, int pageIndex) {
        return eEaseUISqliteDatabaseHelper.getOnlineConversationList(onlineConversationId, pageIndex);
    }

    //根据ConversationId,默认删除该Id下当前会话下所有的会话消息纪录
    public long deleteOnlineConversation(String onlineConversationId) {
        return eEaseUISqliteDatabaseHelper.deleteOnlineConversation(onlineConversationId);
    }

    //判断该消息Id是否已经存在
    public boolean IsExistsOnlineConversation(String msgId){
        return eEaseUISqliteDatabaseHelper.IsExistsOnlineConversation(msgId);
    }
}
