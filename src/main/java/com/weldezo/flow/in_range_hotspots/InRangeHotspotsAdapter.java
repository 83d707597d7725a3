/*
 * Shows in-range hotspots in a RecyclerView, each row with a name, a signal icon and a connect
 * button. onBindViewHolder fills a row from the HotspotItem at its position and picks the icon
 * through setSignalStrengthImage from signal level and access-type colour. Pressing connect gives
 * the row a loading look and hands the item to the ConnectListener. Binding the row again restores
 * the idle look its holder captured when it was built.
 */
package com.weldezo.flow.in_range_hotspots;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.Color;
import app.resource.ViewIds;

import java.util.ArrayList;

public class InRangeHotspotsAdapter extends RecyclerView.Adapter<InRangeHotspotsAdapter.HotspotViewHolder> {

    private ArrayList<HotspotItem> hotspots;
    private Context context;
    private ConnectListener listener;

    public interface ConnectListener{
        public void onConnectPressed(HotspotItem hotspotItem);
    }

    public InRangeHotspotsAdapter(ArrayList<HotspotItem> hotspots, Context context, ConnectListener listener){
        this.hotspots = hotspots;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return hotspots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull InRangeHotspotsAdapter.HotspotViewHolder holder, int position) {
        // Holders are recycled, so the spinner and button text left by onConnectClicked are reset
        // to the layout's own values before the row is filled.
        holder.progressBar.setVisibility(holder.idleProgressVisibility);
        holder.connectButton.setText(holder.idleConnectText);
        if(hotspots.get(position) != null){

            holder.nameText.setText(hotspots.get(position).getName());

            // A null access type falls back to 3, the plain accent style.
            int accessType = hotspots.get(position).getAccessType()!=null? hotspots.get(position).getAccessType(): 3;

            setSignalStrengthImage(holder.signalIcon, hotspots.get(position).getSignal() , accessType);
        }
    }

    @Override
    public InRangeHotspotsAdapter.HotspotViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.holder_bottom_sheet_wifi, viewGroup, false);
        return new HotspotViewHolder(view);
    }
    public class HotspotViewHolder extends RecyclerView.ViewHolder{

        ImageView signalIcon;
        TextView nameText;
        TextView connectButton;
        ProgressBar progressBar;
        /**
         * Read in the constructor before any click can change them; these are the idle values
         * onBindViewHolder restores.
         */
        CharSequence idleConnectText;
        int idleProgressVisibility;

        public HotspotViewHolder(View itemView) {
            super(itemView);
            signalIcon = itemView.findViewById(ViewIds.range_wifi_signal);
            nameText = itemView.findViewById(ViewIds.range_wifi_name);
            connectButton = itemView.findViewById(ViewIds.range_wifi_connect_btn);
            progressBar = itemView.findViewById(ViewIds.connectingProgress);
            idleConnectText = connectButton.getText();
            idleProgressVisibility = progressBar.getVisibility();

            connectButton.setOnClickListener(v -> onConnectClicked(v));
        }

        private void onConnectClicked(View v) {
            // Spinner shown and text cleared give the loading look, which stays until the row is
            // bound again.
            progressBar.setVisibility(View.VISIBLE);
            connectButton.setText("");
            listener.onConnectPressed(hotspots.get(getAdapterPosition()));
        }
    }

    //color 1: red, 2: orange, 3: accent
    public void setSignalStrengthImage(ImageView signalView, int signalStrength, int color){
        int resourceId;

        if(signalStrength < 0){
            //no signal
            resourceId = DrawableRes.home_screen_icon_signalstrength_no;
        } else if (signalStrength == 0){
            //weakest
            if(color == 2){
                resourceId = DrawableRes.home_screen_icon_signalstrength_1_orange;
            } else if(color == 1){
                resourceId = DrawableRes.home_screen_icon_signalstrength_1_red;
            } else {
                resourceId = DrawableRes.home_screen_icon_signalstrength_1;
            }
        } else if(signalStrength == 1) {
            //ok
            if(color == 2){
                resourceId = DrawableRes.home_screen_icon_signalstrength_2_orange;
            } else if(color == 1){
                resourceId = DrawableRes.home_screen_icon_signalstrength_2_red;
            } else {
                resourceId = DrawableRes.home_screen_icon_signalstrength_2;
            }
        } else if (signalStrength == 2) {
            //good
            if(color == 2){
                resourceId = DrawableRes.home_screen_icon_signalstrength_3_orange;
            } else if(color == 1){
                resourceId = DrawableRes.home_screen_icon_signalstrength_3_red;
            } else {
                resourceId = DrawableRes.home_screen_icon_signalstrength_3;
            }
        } else {
            //perfect
            resourceId = DrawableRes.home_screen_icon_signalstrength_full;
            // The full icon has no per-colour variants, so it is set and tinted here and the
            // method returns early.
            signalView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));

            int fillColor;
            if(color == 3){
                fillColor = Color.colorAccent;
            } else if (color == 2){
                fillColor = Color.quantum_orange;
            } else {
                // Colour 1 and any unknown code fall through to the error colour.
                fillColor = Color.design_default_color_error;
            }

            signalView.setColorFilter(ContextCompat.getColor(context, fillColor));
            return;
        }


        // A tint left by an earlier full-strength bind on this recycled view would otherwise
        // recolour the bar icons.
        signalView.clearColorFilter();
        signalView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));

    }
}
