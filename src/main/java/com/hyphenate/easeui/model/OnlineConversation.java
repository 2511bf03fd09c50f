/*
 * Holds the data of a single chat entry: conversation id, text, sender, direction, category,
 * timestamp, message id, big-expression markers, image and voice paths, voice length and a
 * location with an address. It is a mutable bean whose getters and setters store and return values
 * unchanged, with no validation or derived fields. Unlike Conversation, it does not implement
 * Serializable.
 */
package com.hyphenate.easeui.model;

/**
 * 在线会话
 *
 */
public class OnlineConversation {
	private String ConversationId;
	private String Content;
	private String From;
	/**
	 * Direction and Category are bare ints; any value is accepted, and unset ones read as 0.
	 */
	private int Direction;
	private int Category;
	/**
	 * Like the other strings, the timestamp is stored unparsed and reads as null until set.
	 */
	private String TimeStamp;
	private String msgId;
	private String em_is_big_expression;
	private String em_is_big_expressionname;
	private String image_path;
	private String voice_path;
	private int voice_length;
	/**
	 * Unset coordinates read as 0.0, which cannot be told apart from a real zero latitude or
	 * longitude.
	 */
	private double conversation_latitude;
	private double conversation_longitude;
	private String conversation_locationAddress;

	public String getConversationId() {
		return ConversationId;
	}
	public void setConversationId(String conversationId) {
		ConversationId = conversationId;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getFrom() {
		return From;
	}
	public void setFrom(String from) {
		From = from;
	}
	public int getDirection() {
		return Direction;
	}
	public void setDirection(int direction) {
		Direction = direction;
	}
	public int getCategory() {
		return Category;
	}
	public void setCategory(int category) {
		Category = category;
	}
	public String getTimeStamp() {
		return TimeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		TimeStamp = timeStamp;
	}
	public String getMsgId() {
		return msgId;
	}
	/**
	 * From msgId on, parameters share the field's name, so this is needed to reach the field; the
	 * capitalised fields above need no this.
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getEm_is_big_expression() {
		return em_is_big_expression;
	}
	public void setEm_is_big_expression(String em_is_big_expression) {
		this.em_is_big_expression = em_is_big_expression;
	}
	public String getImage_path() {
		return image_path;
	}
	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}
	public String getVoice_path() {
		return voice_path;
	}
	public void setVoice_path(String voice_path) {
		this.voice_path = voice_path;
	}
	public int getVoice_length() {
		return voice_length;
	}
	public void setVoice_length(int voice_length) {
		this.voice_length = voice_length;
	}
	public double getConversation_latitude() {
		return conversation_latitude;
	}
	public void setConversation_latitude(double conversation_latitude) {
		this.conversation_latitude = conversation_latitude;
	}
	public double getConversation_longitude() {
		return conversation_longitude;
	}
	public void setConversation_longitude(double conversation_longitude) {
		this.conversation_longitude = conversation_longitude;
	}
	public String getConversation_locationAddress() {
		return conversation_locationAddress;
	}
	public void setConversation_locationAddress(String conversation_locationAddress) {
		this.conversation_locationAddress = conversation_locationAddress;
	}
	/**
	 * The accessors for em_is_big_expressionname sit after the location pair rather than beside
	 * em_is_big_expression; their position has no effect on behaviour.
	 */
	public String getEm_is_big_expressionname() {
		return em_is_big_expressionname;
	}
	public void setEm_is_big_expressionname(String em_is_big_expressionname) {
		this.em_is_big_expressionname = em_is_big_expressionname;
	}
}
