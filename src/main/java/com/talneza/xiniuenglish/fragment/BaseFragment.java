/*
 * Turns lifecycle and show/hide events into paired onVisible and onHidden hooks, so subclasses can
 * react whenever the fragment actually appears or disappears on screen.
 */
package com.talneza.xiniuenglish.fragment;

import android.support.v4.app.Fragment;

/**
 * 基类Fragment，通过onVisible/onHidden回调可见状态的变化。
 */
public abstract class BaseFragment extends Fragment {


    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden by a transaction still resumes, so the hook fires only for one that is
        // both added and shown.
        if (isAdded() && !isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        if (isVisible()) {
            onHidden();
        }
        super.onPause();

    }

    /*fragment从可见到不可见或者从不可见到可见时调用*/
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onVisible();
        } else {
            onHidden();
        }
    }

    /*当前fragment从可见变成不可见时调用*/
    protected void onHidden() {
    }

    /*当前fragment从不可见变成可见时调用*/
    protected void onVisible() {
    }
}
