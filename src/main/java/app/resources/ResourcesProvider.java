package app.resources;

import com.weldezo.flow.finder.filter.FilterListener;
import com.weldezo.flow.report.helper.GeneralResProvider;

import ui.wifi.WifiKeyDialogPresenter;

/**
 * provides GUI resources for sdk
 *
 */
public interface ResourcesProvider extends UiSettings,UiResources,WifiKeyDialogPresenter.DialogResources,
FilterListener,GeneralResProvider {
}
