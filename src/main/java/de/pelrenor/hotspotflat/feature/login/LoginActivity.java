/*
 * Hosts the login fragments in fragmentContainer. It shows automatic activation by default and the
 * email login screen when launched with a true IS_FROM_LOGIN_HELP_EXTRA_KEY extra. It implements
 * LoginListener, which AutoActivateFragment requires of its host, and exposes switchToLoginByEmail
 * for swapping screens.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.R;

public class LoginActivity extends RxAppCompatActivity implements LoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        boolean isFromLoginHelp = getIntent().getBooleanExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", false);
        if (!isFromLoginHelp) {
            // Runs on every onCreate, including recreation, so a new fragment replaces any
            // fragment the manager restored.
            replaceFragment(new AutoActivateFragment());
        } else{
            switchToLoginByEmail();
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();
    }

    public void switchToLoginByEmail() {
        replaceFragment(new ActivateFreenetFragment());
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // Clearing the task in a new task leaves LoginActivity as the only activity there, so back
        // does not return to the splash or main screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
