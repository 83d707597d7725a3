/*
 * Shows a confirmation dialog for deleting a stored offline map region, filling its name, a
 * disclaimer and a hotspot total from JSON kept in the region's metadata bytes. onViewCreated
 * either closes at once when no region was given, or fills the details and wires the buttons. Only
 * the confirm button reaches the DeleteListener, and every button ends by dismissing. onResume
 * resizes the window each time the dialog comes to the front.
 */
package de.pelrenor.hotspotflat.feature.offline_maps

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.weldezo.model.Cluster
import com.mapbox.mapboxsdk.offline.OfflineRegion
import de.pelrenor.hotspotflat.R
import de.pelrenor.hotspotflat.ViewIds
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Confirms deletion of a downloaded region. The downloadTv button acts as the confirm button,
 * handing the region to the listener before closing. The system recreates the dialog (rotation,
 * process restart) through the no-argument constructor, without the listener and region, which no
 * Bundle can hold; that instance closes, and the user opens the dialog again from the list.
 */
class DeleteOfflineMapDialog(private val buttonsListener: DeleteListener? = null, private val region: OfflineRegion? = null) :
    DialogFragment() {

    /**
     * Receives the region once the user confirms; this dialog itself deletes nothing.
     */
    interface DeleteListener {
        fun delete(region: OfflineRegion)
    }

    companion object {
        /**
         * This factory is how the listener and region are supplied; the confirm button and the
         * details both depend on them.
         */
        fun newInstance(buttonsListener: DeleteListener, region: OfflineRegion): DeleteOfflineMapDialog {
            return DeleteOfflineMapDialog(buttonsListener, region)
        }
    }

    private fun bindButtons() {
        requireView().findViewById<ImageView>(ViewIds.closeIv).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(ViewIds.cancelTv).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(ViewIds.downloadTv).setOnClickListener {
            // Reached only after onViewCreated found a region, so region is set here; the listener
            // must have been passed alongside it.
            buttonsListener!!.delete(region!!)
            dismiss()
        }
    }

    private fun showRegionDetails() {
        // The metadata bytes are decoded as UTF-8 JSON holding the region name and the serialized
        // cluster list under the two keys read below.
        val jsonStr = String(region!!.metadata, StandardCharsets.UTF_8)
        val jsonObject = JSONObject(jsonStr)

        // A missing key or malformed cluster entry stops filling at that point; fields set before
        // it keep their values and the rest stay as the layout left them.
        try {
            val city = jsonObject.getString("OFFLINE_REGION_NAME_KEY")

            requireView().findViewById<TextView>(ViewIds.regionNameTv).text = city

            requireView().findViewById<TextView>(ViewIds.disclaimerTv).text =
                HtmlCompat.fromHtml(
                    getString(R.string.offline_maps_delete_disclaimer, city),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            var hotspotCount = 0;
            val gson = Gson()
            val clusterResponse = jsonObject.getString("OFFLINE_REGION_CLUSTER_RESPONSE_KEY")
            val jsonArray = JSONArray(clusterResponse)

            // Each array entry is parsed into a Cluster and its size added: entries of sizes 3 and
            // 5 give a total of 8.
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                val cluster = gson.fromJson(jsonObj.toString(), Cluster::class.java)
                hotspotCount += cluster.size
            }

            requireView().findViewById<TextView>(ViewIds.hotspotCountTv).text =
                hotspotCount.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_delete_offline_map, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Get existing layout params for the window
        val params = dialog?.window?.attributes
        // Size the dialog to 85% of the visible screen width
        val screenRect = Rect()
        dialog?.window?.decorView?.getWindowVisibleDisplayFrame(screenRect)
        // Width is 85% of the visible frame, recomputed on every resume: a 1080-pixel frame gives
        // 918. Height wraps the content.
        params?.width = (screenRect.width() * 0.85f).toInt()
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
        dialog?.window?.setBackgroundDrawableResource(R.drawable.dialog_download_offline_map_bg)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated instance has no region, so it closes before any lookup touches it.
        if (region == null) {
            dismiss()
            return
        }
        showRegionDetails()
        bindButtons()
    }
}
