/*
 * Shows a two-row dialog for choosing Wi-Fi only or Wi-Fi and mobile data, and writes the choice
 * to AppModel's always-allow-mobile flag when OK is pressed. The checked row index lives in a
 * CheckedState. It is seeded from the saved bundle or from the model, and saved again in
 * onSaveInstanceState. On every redraw the adapter reads that index to tick one radio button and
 * to copy that row's connectionType into selectedConnectionType, which the OK handler then reads.
 * OK, Cancel and the back key each finish the host activity.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.htc.backup.R;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.lib1.cc.widget.HtcAlertDialog.Builder;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcRadioButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTypeDialog extends DialogFragment {
	/**
	 * Bundle key for the checked row index, written in onSaveInstanceState and read back in
	 * onCreateDialog.
	 */
	private static final String SELECTED_OPTION = "Selected_Option";
	/**
	 * Values stored under connectionType in the list items and compared in the OK handler; only
	 * WIFI_AND_MOBILEDATA turns mobile data on.
	 */
	private static final int WIFI_ONLY = 1;
	private static final int WIFI_AND_MOBILEDATA = 2;
	static final Logger LOGGER = LoggerFactory.getLogger(ConnectionTypeDialog.class);

	HtcListView connectionTypeListView;
	/**
	 * Connection type of the row last drawn as checked; getView sets it, so after a click it holds
	 * 0 until the checked row has been redrawn.
	 */
	int selectedConnectionType;
	AppModel model = null;
	/**
	 * Checked row index shared by the click listener, the adapter and onSaveInstanceState.
	 */
	CheckedState state = new CheckedState();

	/**
	 * Runs when the dialog is cancelled, by the back key or by the Cancel button's cancel(), and
	 * closes the host activity with it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity ac = getActivity();
		model = AppModel.get(ac);
		LayoutInflater inflater = (LayoutInflater)ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.connection_type_dialog, null);
		Builder builder = new Builder(ac);
		builder.setTitle(R.string.dialog_connection_type_title);
		builder.setView(v);
		// A restored index wins; otherwise row 1 (Wi-Fi and mobile data) is checked if the model
		// already allows mobile, else row 0 (Wi-Fi only), matching the order the items are added
		// below.
		if (savedInstanceState != null)
			state.setCheckedIndex(savedInstanceState.getInt(SELECTED_OPTION));
		else if (model.isAlwaysAllowMobile())
			state.setCheckedIndex(1);
		else
			state.setCheckedIndex(0);

		connectionTypeListView = (HtcListView)v.findViewById(R.id.connection_type_list);
		connectionTypeListView.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
		connectionTypeListView.setVerticalScrollBarEnabled(false);
		// Consumes drag moves so the two-row list does not scroll, while down and up events still
		// reach the list and trigger item clicks.
		connectionTypeListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE ? true : false;
			}
		});
		connectionTypeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The stored type is cleared before redrawing; invalidateViews makes getView run
				// again and write the newly checked row's type back into selectedConnectionType.
				int currentCheckedIndex = state.getCheckedIndex();
				selectedConnectionType = 0;
				if (currentCheckedIndex != position) {
					state.setCheckedIndex(position);
				}
				connectionTypeListView.invalidateViews();
			}
		});
		ConnectionTypeAdapter adapter = new ConnectionTypeAdapter(getActivity(), R.layout.connection_type_item);
		connectionTypeListView.setAdapter(adapter);
		// Rows are added in order, so position 0 is Wi-Fi only and position 1 is Wi-Fi and mobile
		// data; each item keeps its text resource id beside its type for getView.
		try {
			JSONObject connectionTypeWifiOnly = new JSONObject();
			connectionTypeWifiOnly.put("connectionType", WIFI_ONLY);
			connectionTypeWifiOnly.put("connectionTypeTextResourceId", R.string.dialog_select_connection_type_WiFi_only_text);
			JSONObject connectionTypeWifiAndMobileData = new JSONObject();
			connectionTypeWifiAndMobileData.put("connectionType", WIFI_AND_MOBILEDATA);
			connectionTypeWifiAndMobileData.put("connectionTypeTextResourceId", R.string.dialog_select_connection_type_WiFi_and_mobile_data);
			adapter.add(connectionTypeWifiOnly);
			adapter.add(connectionTypeWifiAndMobileData);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// For example, selectedConnectionType 2 sets always-allow-mobile to true, while 1 or 0
		// sets it to false; the dialog and the activity are then closed.
		builder.setPositiveButton(R.string.button_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (selectedConnectionType == WIFI_AND_MOBILEDATA) // "Wi-Fi and Mobile data" is checked.
					model.setAlwaysAllowMobile(true);
				else
					model.setAlwaysAllowMobile(false);
				LOGGER.debug("setAlwaysAllowMobile {}", model.isAlwaysAllowMobile());
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				getActivity().finish();
			}
		});
		Dialog dialog = builder.create();
		// Outside touches do not cancel the dialog, but the back key still does through
		// setCancelable(true).
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(true);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the checked row across recreation, so onCreateDialog restores it instead of
		// reading the model again.
		outState.putInt(SELECTED_OPTION, state.getCheckedIndex());
	}

	/**
	 * Renders each JSON item as a text row whose radio button is ticked only for the position
	 * stored in state.
	 */
	class ConnectionTypeAdapter extends ArrayAdapter<JSONObject> {
		LayoutInflater inflater;

		public ConnectionTypeAdapter(Activity ac, int resource) {
			super(ac, resource);
			inflater = (LayoutInflater)ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject jo = this.getItem(position);

			View v = convertView;
			// Reuses a recycled row view when one is given and inflates a new one only otherwise.
			if (v == null) {
				v = inflater.inflate(R.layout.connection_type_item, parent, false);
			}

			HtcListItem2LineText settingItem = null;
			settingItem = (HtcListItem2LineText)v.findViewById(R.id.list_item_2line_text);
			try {
				// getInt throws JSONException if a key is missing; the row is then returned
				// without its text or radio state updated.
				settingItem.setPrimaryText(jo.getInt("connectionTypeTextResourceId"));
				settingItem.setSecondaryTextVisibility(View.GONE);

				HtcRadioButton radioBtn = (HtcRadioButton)v.findViewById(R.id.radio_btn);
				try {
					int checkedIndex = state.getCheckedIndex();
					// Drawing the checked row is what records its connectionType; with index -1 no
					// row matches and selectedConnectionType is left unchanged.
					if (checkedIndex == position) {
						selectedConnectionType = jo.getInt("connectionType");
						radioBtn.setChecked(true);
					} else{
						radioBtn.setChecked(false);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * Mutable holder for the checked row; -1 means no row is checked.
	 */
	public static class CheckedState {
		private int checked_index = -1;
		public int getCheckedIndex() {
			return checked_index;
		}
		public void resetCheckedState() {
			checked_index = -1;
		}
		public void setCheckedIndex(int index) {
			checked_index = index;
		}
	}
}
