/*
 * A TextView that cycles through a list of string resources, one step per click. It shows the
 * current string and reports the new index to an optional ModeChangeListener.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Текстовый компонент, переключающий режимы по нажатию
 */
public class ModeSelector extends TextView implements View.OnClickListener {
	
	/**
	 * Текущий режим -- индекс сообщения в массиве msgIds
	 */
	private int mode = 0;
	
	/**
	 * Сообщения состояний
	 */
	private int[] msgIds;
	
	/**
	 * Слушатель изменения режима
	 */
	private ModeChangeListener listener = null;
	
	interface ModeChangeListener {
		void modeChanged(int _mode);
	}
	/**
	 * Конструктор
	 * @param _context
	 */
	public ModeSelector(Context _context, int[] _msgIds, int _mode) {
		super(_context);
		
		mode = _mode;
		msgIds = _msgIds;
		
		setOnClickListener(this);
		
		// The listener is still null here, so building the view never reports a mode.
		acceptMode();
		
	}

	@Override
	public void onClick(View v) {
		mode++;
		// Example: with three messages, a click at mode 2 wraps back to 0.
		if (mode >= msgIds.length) {
			mode = 0;
		}
		acceptMode();
	}
	
	/**
	 * _mode must be a valid index into msgIds, because acceptMode reads msgIds[mode] directly.
	 */
	public void setMode(int _mode) {
		mode = _mode;
		acceptMode();	
	}
	
	private void acceptMode() {
		setText(getContext().getString(msgIds[mode]));		
		if (listener != null) {
			listener.modeChanged(mode);
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setModeChangeListener(ModeChangeListener _listener) {
		listener = _listener;
	}
}
