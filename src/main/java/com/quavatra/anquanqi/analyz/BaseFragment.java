/*
 * Common fragment base that keeps the hosting activity as context and inflater from onCreate and
 * offers a findViewById over the fragment's root view.
 */
package com.quavatra.anquanqi.analyz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected Context mContext;
    public LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        mInflater = LayoutInflater.from(getActivity());
    }

    /**
     * Works only once onCreateView has returned a view, so subclasses call it from onViewCreated
     * onwards.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }


}
