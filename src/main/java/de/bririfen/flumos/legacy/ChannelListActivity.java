/*
 * Shows channels fetched over the shared application connection. onCreate registers a handler and
 * sends the channel info request, and replies come back as messages to that handler. The first
 * status-2 reply fills the channel masks, and later ones each add one ChannelInfo to the list the
 * adapter draws from. fetchStep tells which of the two kinds a reply is.
 */
package de.bririfen.flumos.legacy;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bririfen.flumos.BririfenApplication;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.ChannelMasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ChannelListActivity extends ListActivity{
	private ChannelMasks channelMasks;
	private ArrayList<ChannelInfo> channels;
	private TextView progressView;
	private byte fetchStep;
	
	ChannelAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlegacy_activity_channel_list);
		// Registered before startFetch sends the request, so the handler is in place when replies
		// arrive.
		BririfenApplication.connection.addHandler(handler);
		progressView = findViewById(R.id.textViewProgress);
		// Created before the adapter, because the adapter is built on this same list.
		channels = new ArrayList<ChannelInfo>();
		adapter = new ChannelAdapter(this, android.R.layout.simple_list_item_2);
		setListAdapter(adapter);
		startFetch();
	}
	
	private void startFetch(){
		try{
			// Reset to 0 so the next status-2 reply is read as the channel masks.
			fetchStep = 0;
			progressView.setText(R.string.getting_channel_list);
			BririfenApplication.connection.getChannelsInfo();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 2){
				// Arrays.copyOf pads with zero bytes or truncates, so the parser always gets
				// exactly 32 bytes.
				final ProtocolFrame f = ProtocolFrame.parse(Arrays.copyOf((byte[])msg.obj, 32));
				if(f.getCode() == '+'){
					// Frames with code '+' are ignored
				}else if(f.getStatus() == 2){
					if(fetchStep == 0){
						channelMasks = ChannelMasks.fromBytes(f.getPayload());
						Log.d("Found channels", String.valueOf(channelMasks.getChannelCount()));
						progressView.setText("Found " + String.valueOf(channelMasks.getChannelCount()) + " channels. Getting their info...");
					}else{
						Log.d("CLA.GetNextChannel", String.valueOf(fetchStep));
						channels.add(ChannelInfo.fromBytes(f.getPayload()));
						adapter.notifyDataSetChanged();
						// Once fetchStep reaches the channel count, the handler returns without
						// asking for another channel.
						if(fetchStep >= channelMasks.getChannelCount()){
							// We got all channels
							return;
						}
					}
					
					requestNextChannel();
				}
			}
		}
	};
	
	public void requestNextChannel(){
		
	}
	
	@Override
	public void onDestroy(){
		BririfenApplication.connection.removeHandler(handler);
		super.onDestroy();
	}
	
	private class ChannelAdapter extends ArrayAdapter<ChannelInfo>{
		int layoutResId;
		
		public ChannelAdapter(Context context, int layoutResourceId){
			// The adapter reads the activity's own list, so rows added in the handler appear after
			// notifyDataSetChanged.
			super(context, layoutResourceId, channels);
			layoutResId = layoutResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResId, null);
			}
			
			ChannelInfo inf = channels.get(position);
			TextView text1 = convertView.findViewById(android.R.id.text1);
			TextView text2 = convertView.findViewById(android.R.id.text2);
			
			// For a null item, a recycled row keeps the text it showed before.
			if(inf != null){
				text1.setText(inf.getName());
				text2.setText(inf.getUnit());
			}
			
			return convertView;
		}
	}
}
