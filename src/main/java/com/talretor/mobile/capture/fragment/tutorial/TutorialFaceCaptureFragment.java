/*
 * Shows a three-page face-capture tutorial using the shared tutorial layout and a ViewPager2
 * filled through ViewPager2Adapter. Unlike the document tutorials it has one fixed set of arrays,
 * so no setup calls are needed before the view is created. onViewCreated configures the adapter's
 * sizing and page arrays, attaches it and a blank-tab mediator, and starts videos whenever a video
 * page is selected. onResume rewinds to the first page, and onClickStart moves the host activity
 * to face detection.
 */
package com.talretor.mobile.capture.fragment.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.view.tutorial.ViewPager2Adapter;

public class TutorialFaceCaptureFragment extends TutorialBaseFragment {

    public static String TAG = "TutorialFaceCaptureFragment";

    private View _view;
    private View _otherView;

    private ViewPager2Adapter _viewPagerAdapter;
    private ViewPager2 _viewPager;
    private TabLayout _tabLayout;

    /**
     * Pages 1 and 2 hold 1, so selecting either calls startVideos; page 0 does nothing on
     * selection.
     */
    private int[] mediaType = {0, 1, 1};
    /**
     * Only the last page has a 1 here.
     */
    private int[] buttons = {0, 0, 1};
    /**
     * Indexed by page like mediaType: page 0 has a drawable here and -1 in videos, pages 1 and 2
     * have -1 here and raw videos there. All these arrays must stay three long.
     */
    private int[] images = {
               R.drawable.face_intro_1,
            -1, -1
    };
     private int[] videos = {
             -1, R.raw.face_intro_2_low, R.raw.face_intro_3_smile_blink_low
     };
    private int[] overlay = {0, 1, 1};
     private int[] texts = {R.string.face_intro_1, R.string.face_intro_2, R.string.face_intro_3};

    @Override
    public void onResume() {

        super.onResume();

        // The adapter is built in onViewCreated, so the null check covers a resume without a
        // created view.
        if (_viewPagerAdapter != null)
        {
            _viewPagerAdapter.goToFirstPosition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        _view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        return _view;
    }

    @Override
    public void onClickStart() {

        // Throws ClassCastException if the host is not a GenuineIDActivity, and the call fails if
        // getActivity() returns null after detachment.
        GenuineIDActivity activity = (GenuineIDActivity)getActivity();
        activity.switchToFaceDetection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        _otherView = view;

        _viewPager = view.findViewById(R.id.viewpager);
        _tabLayout = view.findViewById(R.id.tab_layout);

        _viewPagerAdapter = new ViewPager2Adapter(view.getContext(), _viewPager, this);

        // page sizing used by this tutorial
        _viewPagerAdapter.defaultSize = 15;
        _viewPagerAdapter.weight = 0.7f;

        // The sizing fields above are written before setAdapter, so they are already in place when
        // the pager first uses the adapter.
        _viewPagerAdapter.setMediaTypes(mediaType);
        _viewPagerAdapter.setButton(buttons);
        _viewPagerAdapter.setOverlay(overlay);
        _viewPagerAdapter.setImages(images);
        _viewPagerAdapter.setVideos(videos);
        _viewPagerAdapter.setTexts(texts);


        // Setting the adapter first is required, because TabLayoutMediator will not attach to a
        // ViewPager2 that has none.
        _viewPager.setAdapter(_viewPagerAdapter);

        // Tab visibility is never set here, so the strip keeps its layout default and shows three
        // blank tabs.
        TabLayoutMediator mediator = new TabLayoutMediator(_tabLayout, _viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                });
        mediator.attach();

        _viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);
                // position indexes mediaType directly, so the adapter must not report more than
                // three pages.
                if (mediaType[position] == 1)
                {
                    _viewPagerAdapter.startVideos();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                super.onPageScrollStateChanged(state);
            }
        });
    }

}
