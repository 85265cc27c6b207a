/*
 * Runs first at launch: builds a MainViewModel from the repository and installs the splash screen
 * with a keep condition that holds this activity. If the stored protocol flag is false, a protocol
 * dialog is shown with an accept listener. Otherwise a startup coroutine is launched on the
 * lifecycle scope.
 */
package com.bravilin.king.downloader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import king.AppComponent;
import king.AppPreferences;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.MainRepository;
import king.MainViewModel;
import king.ProtocolAcceptListener;
import king.ProtocolDialog;
import king.SplashKeepCondition;
import king.SplashLaunchCoroutine;

@SuppressLint("CustomSplashScreen")
public final class SplashActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;

    public MainViewModel mainViewModel;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        final AppComponent component = (AppComponent) DependencyInjector.component();
        this.mainViewModel = new MainViewModel((MainRepository) component.mainRepositoryProvider.get());
        super.onCreate(savedInstanceState);
        SplashScreenHelper.install(this, new SplashKeepCondition(this));

        // When the flag reads false, the startup coroutine is not launched from this branch.
        if (!AppPreferences.getInstance().getBoolean("AGREED_USER_PROTOCOL")) {
            final ProtocolDialog protocolDialog = new ProtocolDialog(this);
            protocolDialog.listener = new ProtocolAcceptListener(this);
            protocolDialog.show();
        } else {
            BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), null, new SplashLaunchCoroutine(this, null), 3);
        }
    }
}
