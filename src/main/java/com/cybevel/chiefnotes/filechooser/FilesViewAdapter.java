/*
 * List adapter over the contents of one directory, used by the file chooser. setFile replaces the
 * items with the directory's parent, when it has one, followed by the entries the optional
 * FileFilter accepts. getView draws each entry with a striped background and an icon for the
 * parent, an empty or non-empty directory, an MP3 or any other file.
 */
package com.cybevel.chiefnotes.filechooser;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.io.File;
import java.io.FileFilter;

public class FilesViewAdapter extends ArrayAdapter<File> {

	private File file;
	private int resource;
	private FileFilter filter;

	public FilesViewAdapter(Context context, int _resource, File _file) {
		this(context, _resource, _file, null);
	}
	
	public FilesViewAdapter(Context context, int _resource, File _file, FileFilter _filter) {
		super(context, _resource);
		filter = _filter;
		resource = _resource;
		setFile(_file);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout newView;
		if (convertView == null) {
			newView = (LinearLayout) View.inflate(getContext(), resource, null);
		} else {
			newView = (LinearLayout) convertView;
		}

		int bgRes;
		if (position % 2 == 0) {
			bgRes = R.color.odd_background;
		} else {
			bgRes = R.color.even_background;
		}
		newView.setBackgroundResource(bgRes);

		File f = getItem(position);

		TextView tvFileName = (TextView) newView.findViewById(R.id.fileName);
		tvFileName.setText(f.getName());

		ImageView fileIcon = (ImageView) newView.findViewById(R.id.fileIcon);
		// Only the entry equal to the current directory's parent, which setFile puts first, gets
		// the parent icon, even though it is itself a directory.
		if (file.getParentFile() != null
				&& file.getParentFile().equals(f)) {
			fileIcon.setImageResource(R.drawable.ic_parent_dir);
		} else {
			if (f.isDirectory()) {
				// Emptiness is judged on the unfiltered listing, so a folder holding only
				// non-matching files still shows the non-empty icon.
				File[] files = f.listFiles();
				
				if (files != null && files.length > 0) {
					fileIcon.setImageResource(R.drawable.ic_non_empty_dir);
				} else {
					fileIcon.setImageResource(R.drawable.ic_empty_dir);
				}
			} else {
				if (f.getName().endsWith(".mp3")) {
					fileIcon.setImageResource(R.drawable.ic_file_mp3);
				} else {
					fileIcon.setImageResource(R.drawable.ic_file);
				}
				
			}
		}
		return newView;
	}

	public void setFile(File _file) {
		// Missing paths and plain files are ignored, leaving the current directory and items
		// unchanged.
		if (_file.exists() && _file.isDirectory()) {
			file = _file;
			clear();
			if (file.getParentFile() != null) {
				add(file.getParentFile());
			}
		
			// listFiles returns null when the directory cannot be read; then only the parent entry
			// remains.
			File[] dirContent = file.listFiles(filter);
			if(dirContent != null) {
				for (File f : dirContent) {
					add(f);
				}
			} else {
				Log.d("STORAGE CONTENT", "" + dirContent);
			}
			notifyDataSetChanged();
		}
	}
}
