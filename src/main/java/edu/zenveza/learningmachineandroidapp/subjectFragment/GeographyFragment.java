/*
 * Shows the geography layout and nothing more: newInstance attaches an empty argument bundle, and
 * onCreateView inflates the layout once and hands back that same cached view on every later call.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import edu.zenveza.learningmachineandroidapp.word.R;

public class GeographyFragment extends Fragment {
    public RelativeLayout history;
    public ImageView exercise;
    public ImageView guide;
    public ImageView correct;
    public ImageView studyAtlas;
    public ImageView error;
    public ImageView undetermined;

    private View view;

    public static GeographyFragment newInstance() {
        Bundle args = new Bundle();
        GeographyFragment fragment = new GeographyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field for the fragment's lifetime, so a later view
        // re-creation reuses it instead of inflating the layout again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_geography, container, false);
        }
        return view;
    }

}
