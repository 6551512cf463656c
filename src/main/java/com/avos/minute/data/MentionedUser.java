package com.avos.minute.data;

/**
 * A "@name" mention found in a comment: content is the name without '@', and [start, end) spans
 * the whole mention in the text.
 */
public class MentionedUser {
	private String content;
	private int start;
	private int end;

	public MentionedUser(String content, int start, int end) {
		this.content = content;
		this.start = start;
		this.end = end;
	}

	public String getContent() {
		return content;
	}
	public int getStart() {
		return start;
	}
	public int getEnd() {
		return end;
	}
}
