package com.avos.minute.data;

/**
 * A "#tag#" found in a comment: content is the tag with both '#', and [start, end) spans it in the
 * text.
 */
public class CommentTag {
	private String content;
	private int start;
	private int end;

	/**
	 * end is exclusive. For "#fun#" at index 3, start is 3 and end is 8.
	 */
	public CommentTag(String content, int start, int end) {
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
