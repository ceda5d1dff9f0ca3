/*
 * Event payload holding a type code (OK, FAILED or UPLOADING), a message and two untyped objects.
 */
package com.quavatra.base.eventbus;

public class MessageEvent {
	public Object obj;
	public Object obj1;
	public String message;
	public static final int OK = 0;
	public static final int FAILED = -1;
	public static final int UPLOADING = 1;

	public int eventType = 0;

	public String getMessage() {
		return message;
	}

	public MessageEvent(int eventType) {
		this.eventType = eventType;
	}
}
