/*
 * Folder picker that starts at rootpath and lists only the writable, non-hidden subdirectories,
 * sorted. Tapping a row enters that folder, up moves to the parent, and new creates a folder
 * through a dialog. Select returns current_folder in the "folder" extra with result code 0x777.
 * changefolder is the single place that moves current_folder: it updates the label and button
 * states and rebuilds the list adapter each time. An optional "savepath" extra sets the starting
 * folder.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivitySelectSavePath extends Activity {

	private Resources rs;
	private TextView tv_title;
	/**
	 * The folder shown and returned on select; it changes only through changefolder.
	 */
	private String current_folder = "/mnt";
	private String rootpath = "/mnt";
	private Button btn_new;
	private Button btn_up;
	private Button btn_select;
	private TextView tv_current_folder;
	private ListView lv;
	/**
	 * Keeps the latest inflated dialog view, so the OK handler can read its folder name field.
	 */
	private View view_newfolder;

	private void setWindowTitle() {
		tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs
					.getString(R.string.title_activity_setting_select_folder));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_folder);
		rs = this.getResources();
		setWindowTitle();

		tv_current_folder = (TextView) findViewById(R.id.text_current_folder);
		tv_current_folder.setText(rootpath);
		btn_new = (Button) findViewById(R.id.btn_new_folder);
		btn_up = (Button) findViewById(R.id.btn_up);
		btn_select = (Button) findViewById(R.id.btn_select_folder);

		lv = (ListView) findViewById(R.id.list_folder);
		// Replaced at once by changefolder(rootpath), which also sets the button states.
		FolderAdapter fa = new FolderAdapter(rootpath);
		lv.setAdapter(fa);
		changefolder(rootpath);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemid) {
				TextView f = (TextView) view;
				// Builds the path from the row's text, which getView sets to the file name; for
				// example, /mnt plus sdcard gives /mnt/sdcard.
				String path = current_folder + "/" + f.getText().toString();
				changefolder(path);
			}
		});

		Intent intent = getIntent();
		Bundle param = intent.getExtras();
		if (param != null) {
			String path = param.getString("savepath");
			// The default label is skipped; any other path is used as given. A folder that can't
			// be listed shows an empty list.
			if (path != null && !path.equals("默认")) {
				changefolder(path);
			}
		}

		btn_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File f = new File(current_folder);
				// getParent returns null at the filesystem root, and changefolder ignores null.
				changefolder(f.getParent());
			}
		});

		btn_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("folder", current_folder);
				setResult(0x777, intent);
				finish();
			}
		});

		btn_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_newfolder = LayoutInflater.from(
						ActivitySelectSavePath.this).inflate(
						R.layout.view_dialog_new_folder, null);
				AlertDialog dialog = new AlertDialog.Builder(
						ActivitySelectSavePath.this)
						.setTitle("新建目录")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(view_newfolder)
						.setCancelable(false)
						.setPositiveButton(R.string.button_text_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Marking the dialog as not showing makes the button's
										// automatic dismiss skip it, so the dialog stays open for
										// another try after a toast.
										closeDialog(dialog, false);
										EditText et = (EditText) view_newfolder
												.findViewById(R.id.folder_name);
										String foldername = et.getText()
												.toString();
										if (foldername.length() > 0) {
											File f = new File(current_folder
													+ "/" + foldername);
											if (f.exists()) {
												Toast.makeText(
														getApplication(),
														"目录已经存在",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												if (f.mkdir()) {
													// Restored to showing so the dismiss call that
													// follows really closes the dialog.
													closeDialog(dialog, true);
													dialog.dismiss();
													changefolder(f
															.getAbsolutePath());
												} else {
													Toast.makeText(
															getApplication(),
															"目录创建失败，请检查目录名是否合法",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										} else {
											Toast.makeText(getApplication(),
													"请输入目录名称",
													Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton(R.string.button_text_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Same restore as on success; without it the dialog would
										// stay open.
										closeDialog(dialog, true);
										dialog.dismiss();
									}
								}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		Button btn_back = (Button) findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void changefolder(String path) {
		if (path != null) {
			current_folder = path;
			tv_current_folder.setText(current_folder);
			// Exact string comparison, so at root all three buttons are off and the user can
			// neither pick the root nor climb above it with up.
			if (rootpath.equals(current_folder)) {
				btn_select.setEnabled(false);
				btn_up.setEnabled(false);
				btn_new.setEnabled(false);
			} else {
				btn_select.setEnabled(true);
				btn_up.setEnabled(true);
				btn_new.setEnabled(true);
			}
			FolderAdapter fa = new FolderAdapter(current_folder);
			lv.setAdapter(fa);
		}
	}

	/**
	 * Takes a snapshot of the folder's contents when built; a change needs a new adapter.
	 */
	class FolderAdapter extends BaseAdapter {

		private ArrayList<File> files;
		private String currentfolder;

		public FolderAdapter(String folder) {
			currentfolder = folder;
			files = new ArrayList<File>();
			File root = new File(folder);
			File[] fs = root.listFiles();
			if (fs != null) {
				// File ordering compares path names, so folders appear in name order.
				Arrays.sort(fs);
				for (File f : fs) {
					if (f.isDirectory() && f.canWrite() && !f.isHidden()) {
						files.add(f);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public File getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; item clicks use the row text, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call instead of reusing convertView.
			convertView = LayoutInflater.from(ActivitySelectSavePath.this)
					.inflate(R.layout.view_folder_list, null);
			TextView tv = (TextView) convertView;
			File f = getItem(position);
			tv.setText(f.getName());
			return convertView;
		}
	}

	/**
	 * Sets the private mShowing flag on the dialog's superclass through reflection. Any failure is
	 * only printed and leaves the dialog as it was.
	 */
	public static void closeDialog(DialogInterface dialog, boolean showing) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Paired with onResume so the analytics agent can track time on this screen.
		super.onPause();
		// umeng
		MobclickAgent.onPause(this);
		// umeng end
	}

	@Override
	protected void onResume() {
		super.onResume();
		// umeng
		MobclickAgent.onResume(this);
		// umeng end
	}

}
