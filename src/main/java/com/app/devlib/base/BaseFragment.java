package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    // true once the fragment's view exists
    public boolean isInit;

    public abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the fragment manager adds the view to the container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Never cleared in this class, so it stays true after the view is destroyed.
        isInit = true;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        // getView() is null before onCreateView and after the view is destroyed, so this throws
        // then.
        return (T) getView().findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }
}
