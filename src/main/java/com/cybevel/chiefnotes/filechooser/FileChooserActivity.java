/*
 * Lets the user browse external storage in a list and pick a file. onCreate reads the FILETYPES
 * extra to choose an extension filter and builds a FilesViewAdapter rooted at the external storage
 * directory with that filter. Item clicks are wired so that clicking a directory re-points the
 * same adapter at that directory. Clicking a file puts its absolute path in the result Intent with
 * RESULT_OK and finishes.
 */
package com.cybevel.chiefnotes.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cybevel.chiefnotes.SettingsManager;
import com.cybevel.chiefnotesfree.R;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks files under external storage and returns the chosen file's absolute path under the extra
 * "com.cybevel.chiefnotes.fileName" with RESULT_OK.
 */
public class FileChooserActivity extends Activity {

	/**
	 * Intent extra key holding one of the FILETYPES_ constants; when the extra is absent,
	 * FILETYPES_ALL applies.
	 */
	public static final String FILETYPES = "filetypes";
	public static final int FILETYPES_ALL = 0;
	public static final int FILETYPES_SOUNDS = 1;
	public static final int FILETYPES_BACKUPS = 2;

	FilesViewAdapter filesAdapter;
	ListView lvFiles;

	private File selectedFile = null;

	FileFilter filter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filechooser);

		Intent intent = getIntent();

		if (intent != null) {
			int fileTypes = intent.getIntExtra(FILETYPES, FILETYPES_ALL);

			switch (fileTypes) {

			case FILETYPES_ALL:
				filter = null;
				break;

			case FILETYPES_SOUNDS:
				filter = new FileChooserFileFilter(".mp3");
				break;

			case FILETYPES_BACKUPS:
				filter = new FileChooserFileFilter(".bak");
				break;

			// Any other value leaves filter null, so every file is listed, as with FILETYPES_ALL.
			default:
				break;
			}
		}
		lvFiles = (ListView) findViewById(R.id.fileList);
		File storage = Environment.getExternalStorageDirectory();
		if (storage != null) {
			lvFiles.setAdapter(
					filesAdapter = new FilesViewAdapter(this, R.layout.file_list_item, storage, filter)
				);
			Log.d("STORAGE", storage.getAbsolutePath());
		} else {
			Log.d("STORAGE", "not available");
		}
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				File clickedFile = filesAdapter.getItem(position);
				// The parent-directory entry is a directory too, so clicking it moves one level
				// up.
				if (clickedFile.isDirectory()) {
					filesAdapter.setFile(clickedFile);
				} else {
					selectedFile = clickedFile;
					
					Intent result = new Intent();
					result.putExtra("com.cybevel.chiefnotes.fileName", selectedFile.getAbsolutePath());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}

	/**
	 * Accepts every directory regardless of name, so navigation stays possible, plus files whose
	 * name ends with the pattern; the match is case-sensitive, so "SONG.MP3" fails the ".mp3"
	 * filter.
	 */
	private class FileChooserFileFilter implements FileFilter {

		private String pattern;

		public FileChooserFileFilter(String _pattern) {
			pattern = _pattern;
		}

		@Override
		public boolean accept(File pathname) {
			return (pathname != null && (pathname.isDirectory() || pathname.getName().endsWith(pattern)));
		}
		
	}
}
