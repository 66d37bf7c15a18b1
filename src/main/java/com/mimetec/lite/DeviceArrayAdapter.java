/*
 * Supplies list rows that show a device's name, ping quality, color icon and map size. The base
 * ArrayAdapter is given a string array, which sets how many rows it reports. Each row's content is
 * read from the device list at the same position, so the two collections must line up by index.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimetec.lite.core.Pawn;

import java.util.ArrayList;

public class DeviceArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<Device> devicesList;

    /**
     * The base adapter counts rows from values, but getView reads devicesList.get(position). If
     * devicesList has fewer entries than values, that lookup throws IndexOutOfBoundsException.
     */
    public DeviceArrayAdapter(Context context, String[] values, ArrayList<Device> devicesList) {
        super(context, R.layout.array_device, values);
        this.context = context;
        this.devicesList = devicesList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so no image or text
        // can carry over from an earlier row.
        View rowView = inflater.inflate(R.layout.array_device, parent, false);

        TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
        ImageView deviceColorImageView = (ImageView) rowView.findViewById(R.id.hostColorImageView);
        ImageView devicePingImageView = (ImageView) rowView.findViewById(R.id.devicePingImageView);
        TextView mapSizeTextView = (TextView) rowView.findViewById(R.id.mapSizeTextView);
        ImageView mapBackgroundImageView = (ImageView) rowView.findViewById(R.id.mapBackgroundImageView);

        Device dev = devicesList.get(position);

        deviceNameTextView.setText(dev.getName());

        // Ping is bucketed into three bands: under 1000 is green, 1000 to 2999 is yellow and 3000
        // to 4999 is red. For example, 2500 shows yellow. At 5000 or more no image is set, so the
        // layout's default stays.
        if (dev.getPing() < 1000) {
            devicePingImageView.setImageResource(R.drawable.ic_ping_green);
        } else if (dev.getPing() < 3000) {
            devicePingImageView.setImageResource(R.drawable.ic_ping_yellow);
        } else if (dev.getPing() < 5000) {
            devicePingImageView.setImageResource(R.drawable.ic_ping_red);
        }

        // The int color code is turned into a drawable resource id by Pawn.getQueen.
        deviceColorImageView.setImageResource(Pawn.getQueen(dev.getColor()));

        // The map is shown as a square, so a map size of 8 gives "8 x 8".
        mapSizeTextView.setText(dev.getMapSize() + " x " + dev.getMapSize());

        return rowView;
    }
}
