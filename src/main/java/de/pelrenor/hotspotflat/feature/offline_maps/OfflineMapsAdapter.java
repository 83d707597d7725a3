/*
 * Feeds an expandable list with offline map regions grouped under header strings. It keeps a full
 * copy of the groups and a filtered copy, and every list callback reads the filtered one.
 * filterData narrows the filtered copy by city name, and setLists replaces both copies. Each city
 * row shows its download state from three shared maps and lists, each changed by its own public
 * method that then refreshes the list. Every refresh also calls the listener's onDataSetChanged,
 * so setListener must run before any update or filter.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.model.DownloadProgress;
import de.pelrenor.hotspotflat.model.OfflineCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class OfflineMapsAdapter extends BaseExpandableListAdapter{

    /**
     * The group and child callbacks below read only these two filtered fields; headers and child
     * keep the unfiltered data that filtering starts from.
     */
    private List<String> filteredData;
    private HashMap<String, List<OfflineCity>> filteredChild;
    private List<String> headers;
    private HashMap<String, List<OfflineCity>> child;

    private Context context;
    private OfflineMapsAdapter.OfflineMapsListener listener;

    /**
     * Maps city id to the value shown with R.string.map_size_mb; a city counts as downloaded when
     * its id is a key.
     */
    private ArrayList<DownloadProgress> downloadProgresses;
    private HashMap<Integer,Integer> downloadedRegions;
    /**
     * A city shows the hotspot spinner only when its entry is present and true.
     */
    private HashMap<Integer, Boolean> hotspotsLoading;

    /**
     * A Handler built with no arguments uses the constructing thread's looper, so posted
     * notifications run on that thread.
     */
    private Handler handler;

    public OfflineMapsAdapter(Context ctx, List<String> header, HashMap<String, List<OfflineCity>> child){
        this.context = ctx;


        this.headers = new ArrayList<>(header);
        this.filteredData = new ArrayList<>(header);

        // The map itself is copied, but the city lists inside it are shared with the caller.
        this.child = new HashMap<>(child);
        this.filteredChild = new HashMap<>(child);

        this.downloadProgresses = new ArrayList<>();
        this.downloadedRegions = new HashMap<>();
        this.hotspotsLoading = new HashMap<>();

        this.handler = new Handler();

    }


    /**
     * Starts at most one download at a time: the shared-preference flag is set before calling the
     * listener, so further taps do nothing until the flag is cleared elsewhere.
     */
    private void startDownload(OfflineCity region, View view) {
        if (listener != null) {
            AppSettings sharedPref = IPassApplication.getSharedPref();
            if (!sharedPref.getCurrentDownloading()) {
                sharedPref.setCurrentDownloading(true);
                listener.onRegionClicked(region);
            }
        }
    }

    public void filterData(String query){

        // Matching is case-insensitive because both the query and each city name are lowercased.
        query = query.toLowerCase();
        filteredData.clear();
        filteredChild.clear();

        // An empty query restores the full data in its original header order.
        if(query.isEmpty()){
            filteredData =  new ArrayList<>(headers);
            filteredChild = new HashMap<>(child);

        }  else {

            filteredData = new ArrayList<>();
            filteredChild = new HashMap<>();


            for (String header : headers) {
                List<OfflineCity> offlineCities = child.get(header);
                if (offlineCities == null) continue;

                // For example, the query "Ber" becomes "ber" and matches the city "Berlin" but not
                // "Hamburg".
                List matchingCities = new ArrayList<OfflineCity>();
                for (OfflineCity city : offlineCities) {
                    if (city.getCityName()!=null && city.getCityName().toLowerCase().contains(query)) {
                        matchingCities.add(city);
                    }
                }
                // Headers with no matching city are dropped, so the group positions shift in the
                // filtered view.
                if(matchingCities.size()!=0){
                    filteredData.add(header);
                    filteredChild.put(header,matchingCities);
                }
            }
        }
        // The refresh is posted rather than run directly, so it happens later on the handler's
        // thread.
        handler.post(this::notifyDataSetChanged);

    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the header by its filtered position, then the city by its position within that
        // header's list.
        return filteredChild.get(filteredData.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean islastChild, View convertView, ViewGroup parent) {

        OfflineCity currentCity = (OfflineCity) getChild(groupPosition, childPosition);

        boolean isDownloaded = downloadedRegions.containsKey(currentCity.getCityId());
        // A key mapped to false counts the same as a missing key.
        boolean hotspotsLoad = hotspotsLoading.containsKey(currentCity.getCityId()) && hotspotsLoading.get(currentCity.getCityId());
        String ctyName = currentCity.toString();

        DownloadProgress regionProgress = null;
        int regProgress = 0;

        // If several entries share this city id, the last one wins.
        for(DownloadProgress download : downloadProgresses){
            if(download.getCityId()==currentCity.getCityId()){regProgress = download.getProgress(); regionProgress=download;}
        }


        // Rows are recycled, so each branch below sets every view's visibility and the click
        // listener again; otherwise a reused row would keep the previous city's state.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_offline_maps_list, null);
        }

        TextView cityNameTextView = convertView.findViewById(R.id.offline_maps_city_name);
        cityNameTextView.setText(ctyName);

        TextView mapSizeTv = convertView.findViewById(R.id.map_size_tv);
        ProgressBar progressBarPb = convertView.findViewById(R.id.progress_bar_pb);
        ProgressBar progressBarHotspotsPb = convertView.findViewById(R.id.progress_bar_hotspots_pb);

        ImageView downloadOfflineMap = convertView.findViewById(R.id.download_offline_map);

        if(hotspotsLoad)progressBarHotspotsPb.setVisibility(View.VISIBLE);
        else progressBarHotspotsPb.setVisibility(View.GONE);

        //anzeigen, wenn eine neue Map downloaded wird.
        if(regionProgress!=null){
            // An active download takes priority over the downloaded and not-downloaded states.
            downloadOfflineMap.setVisibility(View.GONE);
            mapSizeTv.setVisibility(View.GONE);
            progressBarPb.setVisibility(View.VISIBLE);
            progressBarPb.setProgress(regProgress);
            // The empty listener replaces any listener left on a recycled row, so tapping a
            // downloading row does nothing.
            convertView.setOnClickListener(v -> {
            });
        }

        else{
            progressBarPb.setVisibility(View.GONE);
            //anzeigen, wenn KEINE neue map gedownloaded wird oder es wurde keine downloaded
            if(!isDownloaded){
                downloadOfflineMap.setVisibility(View.VISIBLE);
                mapSizeTv.setVisibility(View.GONE);
                // Only rows that are neither downloading nor downloaded can start a download.
                convertView.setOnClickListener(v -> startDownload(currentCity, v));

            }
            //anzeigen, wenn der keine neue map gedownloaded wird oder es wurde schon eine map gedownloaded
            else{
                downloadOfflineMap.setVisibility(View.GONE);
                mapSizeTv.setVisibility(View.VISIBLE);
                // The value stored for the city id is formatted into the size text.
                mapSizeTv.setText(mapSizeTv.getContext().getString(R.string.map_size_mb, downloadedRegions.get(currentCity.getCityId())));
                convertView.setOnClickListener(v -> {

                });

            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filteredChild.get(filteredData.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return filteredData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return filteredData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        String mapHeaderTitle = (String) getGroup(groupPosition);

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_offline_maps_header_list, null);
        }

        TextView offlineMapHeader = view.findViewById(R.id.item_offline_maps_header);
        offlineMapHeader.setText(mapHeaderTitle);

        return view;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Removes the entry equal to download, as decided by DownloadProgress.equals, and refreshes
     * right away on the calling thread.
     */
    public void hideDownloadProgress(DownloadProgress download){
        downloadProgresses.remove(download);
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs on every refresh, including the ones posted through the handler.
        listener.onDataSetChanged();
    }

    public void setDownloadedRegions(HashMap<Integer,Integer> downloadedRegions) {
        // The caller's map is stored as it is, without a copy, and the refresh is posted to the
        // handler.
        this.downloadedRegions = downloadedRegions;
        handler.post(this::notifyDataSetChanged);

    }

    public void setHotspotsLoader(int cityId, boolean loadingHotspots){
        // Entries are only overwritten and never removed, so stopping the spinner needs a call
        // with false.
        hotspotsLoading.put(cityId,loadingHotspots);
        this.notifyDataSetChanged();
    }

    public void setListener(OfflineMapsAdapter.OfflineMapsListener listener) {
        this.listener = listener;
    }

    public interface OfflineMapsListener{
        void onDataSetChanged();
        void onRegionClicked(OfflineCity region);
    }



    public void setLists(List<String> headers, HashMap<String, List<OfflineCity>> child){

        // Any active filter is discarded; both the full and the filtered data become fresh copies
        // of the new lists.
        this.headers=new ArrayList<>(headers);
        this.filteredData=new ArrayList<>(headers);

        this.child=new HashMap<>(child);
        this.filteredChild=new HashMap<>(child);

        this.notifyDataSetChanged();
    }


    public void showDownloadProgress(final DownloadProgress download){


        // When an equal entry already exists, its progress is updated in place so there is only
        // one entry per download; otherwise the new entry is appended.
        if(downloadProgresses.contains(download)){
            DownloadProgress existingDownloadable = downloadProgresses.get(downloadProgresses.indexOf(download));
            existingDownloadable.setProgress(download.getProgress());
        }else{
            downloadProgresses.add(download);}

        this.notifyDataSetChanged();
    }

}
