package com.app.devlib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * onCreate sets the layout from getContentView, then runs initViews, initListeners and initDatas
 * in that order, so views exist before listeners and data touch them.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    // the fragment currently shown by changeContent/switchContent
    protected Fragment fragment;

    /**
     * Container id taken from changeContent. switchContent adds into it, so changeContent must run
     * first or the add targets id 0.
     */
    private int contentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    /**
     * Unchecked cast: a wrong T only fails at the caller, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    public void openActivity(Intent intent) {
        startActivity(intent);
    }

    public void openActivity(Intent intent, boolean finishSelf) {
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }

    public void openForActivityResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Puts the first fragment into the container; switchContent reuses the container.
     */
    public void changeContent(Fragment f, int containerId) {
        contentId = containerId;
        // commit() only schedules the transaction; fragment is updated before it has run.
        getSupportFragmentManager().beginTransaction().replace(containerId, f).commit();
        fragment = f;
    }

    /**
     * Hides from and shows to, adding it first if it is not added yet.
     */
    public void switchContent(Fragment from, Fragment to) {
        // The same fragment on both sides has nothing to hide or show.
        if (from == to) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (from != null) {
            transaction.hide(from);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            // Fragments are only hidden, never removed, so each keeps its view and state across
            // switches.
            transaction.add(contentId, to);
        }
        transaction.commit();
        fragment = to;
    }

    public void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
