/*
 * Links UsageSettingsActivity's annotated fields to its views by id and clears them again in
 * unbind. The one-argument constructor uses the activity window's decor view as the source, so it
 * works only after setContentView has run. Any missing or mistyped view makes a lookup fail with a
 * message naming the field. unbind may run only once; a second call throws because target is
 * already null.
 */
package de.pelrenor.hotspotflat.feature.usage_settings;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class UsageSettingsActivity_ViewBinding implements Unbinder {
    private UsageSettingsActivity target;

    public UsageSettingsActivity_ViewBinding(UsageSettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public UsageSettingsActivity_ViewBinding(UsageSettingsActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mDayButton = Utils.findRequiredViewAsType(source, R.id.bt_day, "field 'mDayButton'", Button.class);
        target.mMeterSpinner = Utils.findRequiredViewAsType(source, R.id.sp_meter, "field 'mMeterSpinner'", Spinner.class);
        target.mSaveButton = Utils.findRequiredViewAsType(source, R.id.bt_save, "field 'mSaveButton'", Button.class);
        target.mCancelButton = Utils.findRequiredViewAsType(source, R.id.bt_cancel, "field 'mCancelButton'", Button.class);
        target.mAlertCheckBox = Utils.findRequiredViewAsType(source, R.id.ch_alert, "field 'mAlertCheckBox'", CheckBox.class);
        target.mMonthlyLimitEditText = Utils.findRequiredViewAsType(source, R.id.et_monthly_limit, "field 'mMonthlyLimitEditText'", EditText.class);
    }

    @Override
    public void unbind() {
        UsageSettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mDayButton = null;
        target.mMeterSpinner = null;
        target.mSaveButton = null;
        target.mCancelButton = null;
        target.mAlertCheckBox = null;
        target.mMonthlyLimitEditText = null;
    }
}
