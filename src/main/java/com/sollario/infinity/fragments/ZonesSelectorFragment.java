/*
 * Lists the names from reader_zone_names; a tap saves the guid at the same index in
 * reader_zone_guids and closes the activity with RESULT_OK.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

/**
 * Lists the reader zones; a tap saves that zone and returns RESULT_OK.
 */
public class ZonesSelectorFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(inflater.getContext());
		list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.reader_zone_names)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The two arrays must match by index: tapping the third name saves guids[2]. A
				// shorter guid array throws; the exception is caught here and the activity stays
				// open.
				try {
					((InfinityApplication) getActivity().getApplication()).saveZoneGuid(getResources().getStringArray(R.array.reader_zone_guids)[position]);
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		return list;
	}
}
