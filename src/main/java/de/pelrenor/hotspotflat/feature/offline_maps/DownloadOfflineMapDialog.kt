/*
 * Shows a confirmation dialog before downloading a city's offline map, with the city name and the
 * hotspot total from the given cluster response. The shared-preference flag currentDownloading is
 * cleared on each way out that starts no download: close, cancel, back cancellation and a missing
 * city. The confirm button passes city and clusters to the DownloadListener and closes, leaving
 * the flag as it is. Window sizing in onResume follows the same rule as the delete dialog.
 */
package de.pelrenor.hotspotflat.feature.offline_maps

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.weldezo.retrofit.ClusterResponse
import de.pelrenor.hotspotflat.IPassApplication
import de.pelrenor.hotspotflat.R
import de.pelrenor.hotspotflat.ViewIds
import de.pelrenor.hotspotflat.model.OfflineCityDetails

/**
 * Confirms downloading a city's map. The hotspot count shown is summed once, when the dialog is
 * constructed. The system recreates the dialog (rotation, process restart) through the
 * no-argument constructor, without the listener, city and clusters, which no Bundle holds; that
 * instance closes as the close button does, and the user picks the city again from the list.
 */
class DownloadOfflineMapDialog(
    private val buttonsListener: DownloadListener? = null,
    private val city: OfflineCityDetails? = null,
    private val clusterResponse: ClusterResponse? = null
) :
    DialogFragment() {

    interface DownloadListener {
        fun initiateDownload(city: OfflineCityDetails, clusterResponse: ClusterResponse)
    }

    companion object {
        fun newInstance(
            buttonsListener: DownloadListener, city: OfflineCityDetails, clusterResponse: ClusterResponse
        ): DownloadOfflineMapDialog {
            return DownloadOfflineMapDialog(buttonsListener, city, clusterResponse)
        }
    }

    private fun bindButtons() {

        requireView().findViewById<ImageView>(ViewIds.closeIv).setOnClickListener {
            // Clearing the flag here, in cancelTv and in onCancel marks that no download is
            // pending once the dialog closes without confirming.
            IPassApplication.getSharedPref().currentDownloading = false
            dismiss()
        }

        requireView().findViewById<TextView>(ViewIds.cancelTv).setOnClickListener {
            IPassApplication.getSharedPref().currentDownloading = false
            dismiss()
        }

        requireView().findViewById<TextView>(ViewIds.downloadTv).setOnClickListener {
            // Reached only when onViewCreated found a city; the listener and clusterResponse must
            // have come with it through newInstance.
            buttonsListener!!.initiateDownload(city!!, clusterResponse!!)
            dismiss()
        }
    }

    /**
     * Must stay above the init block: initializers run in source order, so placing it below would
     * reset the sum to 0 after init computed it.
     */
    private var hotspotCount = 0

    init {
        // Null clusters and a null response are skipped: sizes 2, null and 4 give 6, and no
        // response gives 0.
        clusterResponse?.clusters?.forEach {
            it?.let {
                hotspotCount += it.size
            }
        }
    }

    private fun showDetails() {
        requireView().findViewById<TextView>(ViewIds.regionNameTv).text = city!!.city

        requireView().findViewById<TextView>(ViewIds.disclaimerTv).text =
            HtmlCompat.fromHtml(
                getString(R.string.offline_maps_disclaimer, city!!.city, hotspotCount),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )

        requireView().findViewById<TextView>(ViewIds.hotspotCountTv).text =
            hotspotCount.toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Outside taps do not dismiss the dialog, so it closes only through its buttons or back
        // cancellation.
        dialog?.setCanceledOnTouchOutside(false)

        return inflater.inflate(R.layout.dialog_download_offline_map, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs on back-button cancellation, which bypasses the button listeners, so the flag is
     * cleared here too.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        IPassApplication.getSharedPref().currentDownloading = false
    }

    override fun onResume() {
        super.onResume()
        // Get existing layout params for the window
        val params = dialog?.window?.attributes
        // Size the dialog to 85% of the visible screen width
        val screenRect = Rect()
        dialog?.window?.decorView?.getWindowVisibleDisplayFrame(screenRect)
        // Same 85% width rule as the delete dialog: a 720-pixel frame gives 612.
        params?.width = (screenRect.width() * 0.85f).toInt()
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
        dialog?.window?.setBackgroundDrawableResource(R.drawable.dialog_download_offline_map_bg)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated instance has no city; the flag is cleared as if the user had closed the
        // dialog.
        if (city == null) {
            IPassApplication.getSharedPref().currentDownloading = false
            dismiss()
            return
        }
        showDetails()
        bindButtons()
    }
}
