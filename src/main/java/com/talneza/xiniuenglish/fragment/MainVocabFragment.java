/*
 * Shows a word list in a ListView backed by MainVocabAdapter, with a placeholder layout when the
 * list is empty; the whole view is built once in onCreate from the "wordList" argument and merely
 * handed back by onCreateView.
 */
package com.talneza.xiniuenglish.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.adapter.MainVocabAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MainVocabFragment extends BaseFragment {
    private View view;
    private MainVocabAdapter adapter;

    /**
     * The list travels as a Serializable under "wordList", so it is kept with the fragment's
     * arguments when the fragment is recreated.
     */
    public static MainVocabFragment newInstance(ArrayList<HashMap<String, Object>> list) {
        MainVocabFragment mainVocabFragment = new MainVocabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("wordList", list);
        mainVocabFragment.setArguments(bundle);
        return mainVocabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments the list stays an empty ArrayList, which the check below treats
            // like null and answers by showing the placeholder.
            list = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("wordList");
        }

        FragmentActivity activity = getActivity();
        ViewGroup rootView = new LinearLayout(activity);
        // Inflating against a throwaway LinearLayout with attachToRoot false gives the root its
        // layout params without adding it anywhere, so onCreateView can later hand it to the real
        // container.
        view = LayoutInflater.from(activity).inflate(R.layout.activity_main_vocab_fragment, rootView, false);
        ListView listView = view.findViewById(R.id.listView);
        RelativeLayout noneLayout = view.findViewById(R.id.noneLayout);
        adapter = new MainVocabAdapter(activity, list);
        listView.setAdapter(adapter);
        if (list == null || list.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the adapter reference is dropped.
        adapter.pausePlay();
        adapter = null;
        super.onDestroy();
    }

}
