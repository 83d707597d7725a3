/*
 * Lets the user set the monthly reset day, the mobile data limit with its unit, and whether a
 * limit alert is shown, all stored in AppSettings. onCreate fills the fields from the stored
 * values and wires the buttons. Saving validates the limit, converts it to bytes, stores the
 * settings, rechecks current monthly use against the new limit, reschedules the reset alarm and
 * closes the screen.
 */
package de.pelrenor.hotspotflat.feature.usage_settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.data.UsageRepository;
import de.pelrenor.hotspotflat.util.UsageUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class UsageSettingsActivity extends BaseActivity {

    private AppSettings sharedPrefs;
    private UsageRepository dataManager;

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.bt_day) Button mDayButton;
    @BindView(R.id.sp_meter) Spinner mMeterSpinner;
    @BindView(R.id.bt_save) Button mSaveButton;
    @BindView(R.id.bt_cancel) Button mCancelButton;
    @BindView(R.id.ch_alert) CheckBox mAlertCheckBox;
    @BindView(R.id.et_monthly_limit) EditText mMonthlyLimitEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_settings);
        setSupportActionBar(mToolbar);
        sharedPrefs  = IPassApplication.getSharedPref();
        dataManager = IPassApplication.getDataManager();

        showBackButton();
        populateFields();
        setUpClickListeners();
    }

    private void setUpClickListeners() {
        mDayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDayPicker();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String limit = mMonthlyLimitEditText.getText().toString();

                // isCreatable checks that the text has the form of a Java number; otherwise a
                // toast is shown and nothing is saved.
                if (TextUtils.isEmpty(limit) || !NumberUtils.isCreatable(limit)) {
                    Toast.makeText(UsageSettingsActivity.this, R.string.enter_valid_usage_limit, Toast.LENGTH_LONG).show();
                    return;
                }

                // The reset day is stored before the zero check, so it is kept even when a zero
                // limit is rejected below.
                sharedPrefs.setResetDayOfMonth(Integer.valueOf(mDayButton.getText().toString()));

                int unit = mMeterSpinner.getSelectedItemPosition();
                Float usageLimit = Float.valueOf(limit);
                if (usageLimit == 0.0F) {
                    Toast.makeText(UsageSettingsActivity.this, R.string.usage_limit_cannot_be_0, Toast.LENGTH_LONG).show();
                } else {
                    // Spinner position 0 means MB, otherwise GB
                    if (unit == 0) {
                        // 1048576 bytes per MB and 1073741824 per GB, so 500 MB stores 524288000
                        // and 1.5 GB stores 1610612736.
                        sharedPrefs.setUsageLimit((long) (usageLimit * 1048576F));
                    } else {
                        sharedPrefs.setUsageLimit((long) (usageLimit * 1073741824F));
                    }

                    sharedPrefs.setShowUsageAlert(mAlertCheckBox.isChecked());
                    // Clearing the shown flag lets UsageService alert again under the new limit.
                    sharedPrefs.setAlertShown(false);
                    if (mAlertCheckBox.isChecked()) {
                        long currentUsage = dataManager.getMonthlyMobileUsage(sharedPrefs.getResetDayOfMonth(), null);
                        // If use already reaches the new limit, the notification is shown at once
                        // and marked shown, so the service does not repeat it.
                        if (currentUsage >= sharedPrefs.getUsageLimit()) {
                            sharedPrefs.setAlertShown(true);
                            UsageUtils.showNotification(UsageSettingsActivity.this);
                        }
                    }

                    // Rescheduled on each save because the reset day may have changed.
                    UsageUtils.configureResetAlarm(UsageSettingsActivity.this, sharedPrefs.getResetDayOfMonth());

                    finish();
                }
            }
        });
    }

    private void populateFields() {
        mDayButton.setText(String.valueOf(sharedPrefs.getResetDayOfMonth()));
        // The stored byte limit is shown in GB or MB, and the spinner is set to match: position 1
        // for GB, 0 for MB, as the save branch expects.
        float usageLimit = sharedPrefs.getUsageLimit();

        boolean isGb = UsageUtils.isGB(usageLimit);
        mMonthlyLimitEditText.setText(String.valueOf(
                isGb ? UsageUtils.convertBytesToGb(usageLimit) : UsageUtils.byteToMB(usageLimit)));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.meters_array, R.layout.title_spinner);
        adapter.setDropDownViewResource(R.layout.list_item_spinner);
        mMeterSpinner.setAdapter(adapter);
        mMeterSpinner.setSelection(isGb ? 1 : 0);

        mAlertCheckBox.setChecked(sharedPrefs.isShowUsageAlert());
    }

    private void showDayPicker() {
        final NumberPicker picker = new NumberPicker(this);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so it
        // is changed only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range stops at 28, a day that exists in every month.
        picker.setMaxValue(28);
        picker.setMinValue(1);
        picker.setValue(Integer.valueOf(mDayButton.getText().toString()));

        new AlertDialog.Builder(this, R.style.DialogStyle)
                .setTitle(R.string.select_day)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the button text changes here; the day is stored when Save is
                        // pressed.
                        mDayButton.setText(String.valueOf(picker.getValue()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(picker)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
