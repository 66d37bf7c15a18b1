/*
 * Supplies list rows for Bluetooth devices: each row shows the name and address of the device at
 * the same position in devicesList. The String array handed to the superclass only sets how many
 * rows there are, so both lists must have matching lengths and order.
 */
package com.mimetec.lite;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BTDeviceArrayAdapter extends ArrayAdapter<String>
{
	private final Context context;
	private final ArrayList<BluetoothDevice> devicesList;
	
	public BTDeviceArrayAdapter(Context context, String[] values, ArrayList<BluetoothDevice> devicesList) 
	{
		super(context, R.layout.array_btdevice, values);
		this.context = context;
		this.devicesList = devicesList;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.array_btdevice, parent, false);
		TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
		TextView deviceAddressTextView= (TextView) rowView.findViewById(R.id.deviceAddressTextView);
		ImageView deviceTypeImageView = (ImageView) rowView.findViewById(R.id.deviceTypeImageView);
		
		// Throws if position is past the end of devicesList, which happens when values is longer.
		BluetoothDevice dev = devicesList.get(position);
		deviceNameTextView.setText(dev.getName());
		deviceAddressTextView.setText(dev.getAddress());
		
		return rowView;
	}
}
