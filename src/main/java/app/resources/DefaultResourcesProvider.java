/*
 * Maps each ResourcesProvider query to a fixed id from the app's LayoutIds, ViewIds and StringIds
 * tables. These cover the filter view and Wi-Fi key dialog layouts, the key input field, and the
 * problem-report email subject and recipient.
 */
package app.resources;

import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

import javax.inject.Singleton;

/**
 * provides a default GUI resources for sdk
 *
 */
@Singleton
public class DefaultResourcesProvider implements ResourcesProvider {

    @Override
    public int getFilterViewLayoutRes() {
        return LayoutIds.view_filter;
    }

    @Override
    public int getDialogKeyInputEditText() {
        return ViewIds.WiFiKeyID;
    }

    @Override
    public int getDialogKeyInputLayout() {
        return LayoutIds.wifikey_layout;
    }

    @Override
    public int getEmailSubject() {
        return StringIds.report_problem_email_subject;
    }

    @Override
    public int getEmailTo() {
        return StringIds.support_email;
    }
}
