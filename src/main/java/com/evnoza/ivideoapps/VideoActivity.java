/*
 * Shows the files of the photo or video folder, picked by the two radio buttons, as a list with a
 * tick box per row. listFiles rebuilds two lists that share each index: m_files holds the files
 * and m_select holds their tick flags. FileAdapter draws rows straight from those two lists. The
 * buttons change the flags, or delete the ticked files and then list the folder again. onCreate
 * must find the radio buttons before its first listFiles call, because listFiles reads the photo
 * button.
 */
package com.evnoza.ivideoapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dradalor.frame.api.RecordFrames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the recorded videos or the photos, newest first; ticked files can be deleted, and a tap on
 * a video plays it in PlayBackActivity2.
 */
public class VideoActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private RadioButton m_radio_video = null;
	private RadioButton m_radio_photo = null;
	private ListView m_list = null;
	/**
	 * The adapter keeps no data of its own: every count, item and row comes from m_files and
	 * m_select of this activity.
	 */
	private FileAdapter m_adapter = new FileAdapter();

	/** 文件与选中状态 */
	private ArrayList<File> m_files = new ArrayList<File>();
	/**
	 * Always the same length as m_files, with flag i belonging to file i; listFiles clears and
	 * refills both together to keep that.
	 */
	private ArrayList<Boolean> m_select = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);

		m_radio_video = (RadioButton) findViewById(R.id.radio_video);
		m_radio_video.setOnClickListener(this);
		m_radio_photo = (RadioButton) findViewById(R.id.radio_photo);
		m_radio_photo.setOnClickListener(this);

		m_list = (ListView) findViewById(R.id.list_videos);
		m_list.setAdapter(m_adapter);
		m_list.setOnItemClickListener(this);

		((Button) findViewById(R.id.button_select_all)).setOnClickListener(this);
		((Button) findViewById(R.id.button_select_invert)).setOnClickListener(this);
		((Button) findViewById(R.id.button_delete)).setOnClickListener(this);
		((Button) findViewById(R.id.button_done)).setOnClickListener(this);

		// This runs last because listFiles reads m_radio_photo, which is only set a few lines
		// above.
		listFiles();
	}

	/** 列出文件，最新的在前 */
	private void listFiles() {
		// Only a checked photo button selects photos, so with neither button checked the video
		// folder is listed.
		int path = m_radio_photo.isChecked() ? RecordFrames.PATH_PHOTO : RecordFrames.PATH_VIDEO;
		// listFiles returns null when the folder cannot be read; the null check below then leaves
		// both lists empty.
		File[] files = new File(RecordFrames.initPath(path)).listFiles();
		m_files.clear();
		m_select.clear();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// The arguments are swapped to sort newest first: a modified at 100 and b at
					// 200 give compare(200, 100) > 0, so b comes before a. Files with equal times
					// keep their listing order, since this object sort is stable.
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (File f : files) {
				m_files.add(f);
				m_select.add(false);
			}
		}
		// Tells the ListView to call getCount and getView again for the rebuilt lists.
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_video:
		case R.id.radio_photo:
			// Both buttons reload, so tapping the already checked one still rereads the folder
			// from disk.
			listFiles();
			break;
		case R.id.button_select_all:
			for (int i = 0; i < m_select.size(); i++) {
				m_select.set(i, true);
			}
			// Only the flags changed, so the rows must be redrawn for the tick boxes to follow.
			m_adapter.notifyDataSetChanged();
			break;
		case R.id.button_select_invert:
			for (int i = 0; i < m_select.size(); i++) {
				m_select.set(i, !m_select.get(i));
			}
			m_adapter.notifyDataSetChanged();
			break;
		case R.id.button_delete:
			for (int i = 0; i < m_files.size(); i++) {
				if (m_select.get(i)) {
					// The result of delete is not checked; the relist below reads the folder
					// again, so any file still there reappears with its tick cleared.
					m_files.get(i).delete();
				}
			}
			listFiles();
			break;
		case R.id.button_done:
			finish();
			break;
		default:
			break;
		}
	}

	/** 点击视频播放 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In photo mode a tap on a row does nothing.
		if (m_radio_video.isChecked()) {
			Intent i = new Intent();
			i.setClass(VideoActivity.this, PlayBackActivity2.class);
			// The absolute path travels under the key "videopath", which PlayBackActivity2 is
			// started with in its test too.
			i.putExtra("videopath", m_files.get(position).getAbsolutePath());
			startActivity(i);
		}
	}

	private class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_files.size();
		}

		@Override
		public Object getItem(int position) {
			return m_files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is just its position, so ids change whenever the list is rebuilt.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row is reused as it is; only a new one is inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_text, parent, false);
			}
			CheckBox check = (CheckBox) view.findViewById(R.id.check_select);
			// Set on every bind, because a recycled row still shows the tick of the row it last
			// displayed.
			check.setChecked(m_select.get(position));
			// A fresh listener on each bind captures this row's position, so a tick writes to the
			// flag of the file now shown.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the flag is stored; the box already shows its own new state, so no
					// redraw is needed.
					m_select.set(position, ((CheckBox) v).isChecked());
				}
			});
			((ImageView) view.findViewById(R.id.image_icon)).setImageResource(
					m_radio_photo.isChecked() ? R.drawable.ic_icon_photo : R.drawable.ic_icon_video);
			((TextView) view.findViewById(R.id.text_context)).setText(m_files.get(position).getName());
			return view;
		}
	}
}
