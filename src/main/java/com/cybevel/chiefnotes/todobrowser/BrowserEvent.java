/*
 * Read-only holder for one to-do entry in the browser lists, with its text, its task id and
 * whether it is done.
 */
package com.cybevel.chiefnotes.todobrowser;

public class BrowserEvent {
    private String content = "";
    private boolean isDone = false;
    private long taskId = -1;

    public BrowserEvent(String _content, long _taskId, boolean _isDone) {
        content = _content;
        taskId = _taskId;
        isDone = _isDone;
    }

    public boolean isDone() {
        return isDone;
    }

    public String getContent() {
        return content;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Returns only the text, so adapters that render items through toString show the entry text.
     */
    @Override
    public String toString() {
        return content;
    }

}
