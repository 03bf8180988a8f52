/*
 * Clickable label that cycles through a fixed list of modes. It shows the string resource for the
 * current mode and reports each change to an optional listener.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ModeSelector extends TextView implements View.OnClickListener {
    private int mode = 0;
    private int[] msgIds;
    private ModeChangeListener listener = null;

    public ModeSelector(Context _context, int[] _msgIds, int _mode) {
        super(_context);
        mode = _mode;
        msgIds = _msgIds;
        setOnClickListener(this);
        // The listener is still null here, so the starting mode is shown but not reported.
        acceptMode();
    }

    @Override
    public void onClick(View v) {
        mode++;
        // Wraps past the last mode, so with three message ids mode 2 becomes 0.
        if (mode >= msgIds.length) mode = 0;
        acceptMode();

    }

    /**
     * The value must index msgIds, or acceptMode throws.
     */
    public void setMode(int _mode) {
        mode = _mode;
        acceptMode();
    }

    private void acceptMode() {
        setText(getContext().getString(msgIds[mode]));
        if (listener != null) listener.modeChanged(mode);
    }

    public int getMode() {
        return mode;
    }

    public void setModeChangeListener(ModeChangeListener _listener) {
        listener = _listener;
    }

    interface ModeChangeListener {
        void modeChanged(int mode);
    }
}
