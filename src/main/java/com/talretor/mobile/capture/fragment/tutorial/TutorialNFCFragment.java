/*
 * Shows a one-page NFC tutorial whose single page is a video. It inflates the shared tutorial
 * layout and hands ViewPager2Adapter parallel per-page arrays, choosing them by document type and
 * NFC flag, which must be set before onViewCreated reads them. The tab strip is hidden for the
 * lone page, onResume rewinds the pager, and onClickStart switches the host activity to its NFC
 * step.
 */
package com.talretor.mobile.capture.fragment.tutorial;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.view.tutorial.ViewPager2Adapter;

public class TutorialNFCFragment extends TutorialBaseFragment {

    public static String TAG = "TutorialNFCFragment";

    private View _view;
    private View _otherView;

    private ViewPager2Adapter _viewPagerAdapter;
    private ViewPager2 _viewPager;
    private TabLayout _tabLayout;

    /**
     * Null until setDocumentType is called; any non-TD1 value, null included, selects the TD3
     * arrays.
     */
    private DocumentType _documentType;
    /**
     * Only read for non-TD1 documents, and there both choices hold the same video and text, so it
     * changes nothing shown on this page.
     */
    private boolean _nfcEnabled;

    /**
     * The single page holds 1, so selecting it calls startVideos.
     */
    private int[] mediaType = {1};
    private int[] buttons = {1};
    /**
     * Indexed by page like mediaType; the only page has -1 here and a raw video in every video
     * array, and all arrays must stay one entry long.
     */
    private int[] imagesTD1 = {
            -1
    };
    private int[] imagesTD3 = {
            -1
    };
    /**
     * Example: a TD1 document plays animationid, while TD3 with NFC on or off plays animationpp.
     */
    private int[] videosTD1 = {
            R.raw.animationid
    };
    private int[] videosTD3 = {
            R.raw.animationpp
    };
    private int[] videosTD3NFC = {
            R.raw.animationpp
    };
    private int[] overlay = {1};
    /**
     * All three text arrays hold the same string, so the document type and NFC flag never change
     * the text.
     */
    private int[] textsTD1 = {R.string.nfc_beforeStart1};
    private int[] textsTD3 = {R.string.nfc_beforeStart1};
    private int[] textsTD3NFC = {R.string.nfc_beforeStart1};

    @Override
    public void onResume() {

        super.onResume();

        // The adapter exists only after onViewCreated, hence the check before rewinding.
        if (_viewPagerAdapter != null)
        {
            _viewPagerAdapter.goToFirstPosition();
        }
    }

    public void setDocumentType(DocumentType documentType)
    {
        _documentType = documentType;
    }

    public void setNFCEnabled(boolean enabled)
    {
        _nfcEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        _view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        return _view;
    }

    @Override
    public void onClickStart() {

        // Throws ClassCastException if the host is not a GenuineIDActivity, and the next line
        // fails if getActivity() returns null after detachment.
        GenuineIDActivity activity = (GenuineIDActivity)getActivity();
        activity.switchToNFC();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        _otherView = view;

        _viewPager = view.findViewById(R.id.viewpager);
        _tabLayout = view.findViewById(R.id.tab_layout);
        TextView footer = view.findViewById(R.id.tutorial_footer_text);

        // The sizing fields below are set on the adapter before it is attached to the pager.
        _viewPagerAdapter = new ViewPager2Adapter(view.getContext(), _viewPager, this);

        // page sizing used by this tutorial
        _viewPagerAdapter.defaultSize = 15;
        _viewPagerAdapter.weight = 0.7f;

        // A single tab would serve no purpose, so the strip is hidden; more entries in mediaType
        // would make it visible.
        if (mediaType.length == 1)
        {
            _tabLayout.setVisibility(View.GONE);
        }
        else
        {
            _tabLayout.setVisibility(View.VISIBLE);
        }

        _viewPagerAdapter.setMediaTypes(mediaType);
        _viewPagerAdapter.setButton(buttons);
        _viewPagerAdapter.setOverlay(overlay);

        // Images split on document type alone, while videos and texts also consult the NFC flag
        // for TD3.
        if (_documentType == DocumentType.TD1)
        {
            _viewPagerAdapter.setImages(imagesTD1);
        }
        else
        {
            _viewPagerAdapter.setImages(imagesTD3);
        }


        if (_documentType == DocumentType.TD1)
        {
            Log.d(TAG, "set videos:");
            Log.d(TAG, ""+videosTD1);
            _viewPagerAdapter.setVideos(videosTD1);
        }
        else
        {
            if (_nfcEnabled)
            {
                _viewPagerAdapter.setVideos(videosTD3NFC);
            }
            else
            {
                _viewPagerAdapter.setVideos(videosTD3);
            }
        }

        if (_documentType == DocumentType.TD1)
        {
            _viewPagerAdapter.setTexts(textsTD1);
        }
        else
        {
            if (_nfcEnabled)
            {
                _viewPagerAdapter.setTexts(textsTD3NFC);
            }
            else
            {
                _viewPagerAdapter.setTexts(textsTD3);
            }
        }



        // Must precede mediator.attach(), since TabLayoutMediator will not attach to a ViewPager2
        // without an adapter.
        _viewPager.setAdapter(_viewPagerAdapter);

        // The empty strategy leaves the hidden strip with one blank tab for the page.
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
                // position is used directly as an index, so the adapter must not report more pages
                // than mediaType's single entry.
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
