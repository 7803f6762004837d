/*
 * Pages a ViewPager2 through a tutorial whose pages are described by parallel int arrays indexed
 * by adapter position: media type, image resource, raw video resource, start-button flag, overlay
 * flag and text resource. Setters replace whole arrays, and every array read in onBindViewHolder
 * must be at least as long as the images array, which sets the page count. Binding fills one
 * inflated page, starts video pages looping, and records every bound VideoView so startVideos can
 * restart them later. Chevron clicks move the pager one page at a time, and the start button calls
 * the fragment's onClickStart.
 */
package com.talretor.mobile.capture.view.tutorial;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.fragment.tutorial.TutorialBaseFragment;

import java.util.ArrayList;

/*
 *       This adapter will manage displaying tutorial images and videos.
 */
public class ViewPager2Adapter extends RecyclerView.Adapter<ViewPager2Adapter.ViewHolder> {
    public static String TAG = "ViewPager2Adapter";
    /**
     * 0 selects the image branch and 1 the video branch; with any other value the switch has no
     * default, so a recycled holder keeps its previous media visibility.
     */
    private int[] _mediaType = {0, 0, 1};
    /**
     * The length of this array is the item count; -1 fills a video page and is read only on type 0
     * pages.
     */
    private int[] _images = {R.drawable.video_intro_1, R.drawable.video_intro_2, -1};
    /**
     * Read only on type 1 pages, so -1 marks the image pages.
     */
    private int[] _videos = {-1, -1, R.raw.videocapture_intro_3};
    /**
     * 1 shows the start button and 0 hides it; other values leave a recycled holder's button as it
     * was.
     */
    private int[] _button = {0, 0, 1};
    private int[] _overlay = {0, 0, 1};
    /**
     * Each entry is passed to ctx.getText during binding; the length of this array also decides
     * which position hides the right chevron.
     */
    private int[] _texts = {0, 0 , 0};
    private int[] _chevronsLeft = {0, 1, 1};
    private int[] _chevronsRight = {1, 1, 0};
    /**
     * One entry is added on every bind, so a recycled holder's VideoView can appear here more than
     * once.
     */
    ArrayList<VideoView> videoViewList = new ArrayList<>();
    /**
     * Applied in sp, only on screens whose height to width ratio is below 1.9.
     */
    public int defaultSize = 18;
    /**
     * Layout weight for the weight text; the footer gets 1 - weight - 0.2, which is 0.15 with the
     * default 0.65.
     */
    public float weight = 0.65f;

    /**
     * Must be an Activity, because binding casts it to reach the window manager.
     */
    private Context ctx;
    private ViewPager2 _viewPager;
    private TutorialBaseFragment _fragment;

    /**
     * setup media types
     * @param mediaType media type as 0 for static images and 1 for video.
     */
    public void setMediaTypes(int[] mediaType){
        _mediaType = mediaType;
    }

    /**
     * Constructor
     * @param ctx context object
     * @param _viewPager view pager class
     * @param _fragment fragment fragment class
     */
    public ViewPager2Adapter(Context ctx, ViewPager2 _viewPager, TutorialBaseFragment _fragment) {
        this.ctx = ctx;
        this._viewPager = _viewPager;
        this._fragment = _fragment;
    }

    /************************************************************************************
     *************** Post array set Operations starts here ******************************
     *
     * @param image function set array for static images to display
     */

    public void setImages(int[] image){
        _images = image;
    }

    /**
     * @param video Function set array for videos
     */
    public void setVideos(int[] video){
        _videos = video;
    }

    /**
     * @param button display or hide Play Button on first screen
     */
    public void setButton(int[] button){
        _button = button;
    }

    /**
     * @param overlay function to display overlay arrow to show the location of the camera.
     */
    public void setOverlay(int[] overlay){
        _overlay = overlay;
    }

    /**
     * @param texts set description for individual pages
     */
    public void setTexts(int[] texts){
        _texts = texts;
    }

    /**
     * @param chevronsLeft display left chevron to bring previous page
     */
    public void setLeftChevrons(int[] chevronsLeft){
        _chevronsLeft = chevronsLeft;
    }

    /**
     * @param chevronsRight display right chevron to bring next page
     */
    public void setRightChevrons(int[] chevronsRight){
     _chevronsRight = chevronsRight;
    }

    /**
     * Looks up each child view of the tutorial_image_holder layout once, so binding can reuse the
     * references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView images;
        VideoView videos;
        LinearLayout videoView;
        TextView textWeight, footer;
        TextView texts;
        Button button, chevronLeft, chevronRight;
        ImageView overlay;

        public ViewHolder(View itemview) {
            super(itemview);

            images = itemview.findViewById(R.id.tutorial_image);
            videos = itemview.findViewById(R.id.tutorial_video);
            videoView = itemview.findViewById(R.id.tutorial_video_layout);
            textWeight = itemview.findViewById(R.id.tutorial_weight);
            footer = itemview.findViewById(R.id.tutorial_footer_text);
            texts = itemview.findViewById(R.id.tutorial_video_text);
            button = itemview.findViewById(R.id.tutorial_video_btn);
            chevronLeft = itemview.findViewById(R.id.chevron_left);
            chevronRight = itemview.findViewById(R.id.chevron_right);
            overlay = itemview.findViewById(R.id.tutorial_overlay);
        }
    }

    /**
     * Walks every recorded VideoView, skipping null entries, and sets looping before starting each
     * one.
     */
    public void startVideos(){
        for(int i = 0; i < videoViewList.size(); i++) {
            VideoView vView = videoViewList.get(i);

            if(vView != null){
                vView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                    }
                });
                vView.start();
            }
        }
    }

    @Override
    public ViewPager2Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the page itself.
        View view = LayoutInflater.from(ctx).inflate(R.layout.tutorial_image_holder, parent, false);
        return new ViewPager2Adapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewPager2Adapter.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder() ["+position+"]");
        // Tags name the views by page, for example image_0 or video_2.
        holder.images.setTag("image_"+position);
        holder.videos.setTag("video_"+position);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // For example, 2400x1080 gives about 2.22 and keeps the layout defaults, while 1920x1080
        // gives about 1.78 and takes the branch below.
        float aspectRatio = (float) height / (float) width;

        if(aspectRatio  < 1.9f){
            // The text area and footer share the table's space by weight, 0.65 and 0.15 with the
            // defaults.
            holder.textWeight.setLayoutParams(new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT, weight));
            holder.footer.setLayoutParams(new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT, (1 - weight - 0.2f)));
            holder.texts.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
        }

        videoViewList.add(holder.videos);
        // Throws ArrayIndexOutOfBoundsException if the media type array is shorter than the images
        // array.
        int position_mediaType = _mediaType[position];

        switch (position_mediaType){
            case 0: { // image
                Log.d(TAG, "setup view holder ["+position+"] image");

                holder.images.setImageResource(_images[position]);
                holder.images.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                // The holder may have shown a video before being recycled, so playback is stopped
                // when it becomes an image page.
                holder.videos.stopPlayback();
            }
            break;

            case 1: { // video
                Log.d(TAG, "setup view holder ["+position+"] video");

                // Builds an android.resource URI from the package name and the raw resource id.
                String path =  "android.resource://" + ctx.getPackageName() + "/" + _videos[position];
                holder.videos.setVideoURI(Uri.parse(path));
                holder.videoView.setVisibility(View.VISIBLE);
                holder.images.setVisibility(View.GONE);
                // Looping can only be set on the MediaPlayer once it is prepared, so it is set in
                // this callback.
                holder.videos.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                    }
                });

                holder.videos.start();
            }
            break;
        }

        int position_button = _button[position];
        switch (position_button){
            case 0: { // hide
                holder.button.setVisibility(View.GONE);
            }
            break;

            case 1: { // show
                holder.button.setVisibility(View.VISIBLE);
            }
            break;
        }

        // show texts.
        Spanned bullet = HtmlCompat.fromHtml(HtmlCompat.toHtml(new SpannedString(ctx.getText(_texts[position])), HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL), HtmlCompat.FROM_HTML_MODE_COMPACT);

        // The text above is round-tripped through HTML, converting each line as its own paragraph,
        // so styled resource text keeps its spans in compact form.
        holder.texts.setText(bullet);

       // Chevrons
        if(position == 0) {
            // Only the first page hides the left chevron.
            holder.chevronLeft.setVisibility(View.GONE);
        } else {
            holder.chevronLeft.setVisibility(View.VISIBLE);
        }

        // With three texts, position 2 is treated as the last page and hides the right chevron.
        if(position == _texts.length -1) {
            holder.chevronRight.setVisibility(View.GONE);
        } else {
            holder.chevronRight.setVisibility(View.VISIBLE);
        }

       // Overlays
        int position_overlay = _overlay[position];
        switch (position_overlay){
            case 0: { // disable
                holder.overlay.setVisibility(View.GONE);
            }
            break;

            case 1: { // enable
                holder.overlay.setVisibility(View.VISIBLE);
            }
            break;
        }

        /**** setup buttons *****************/
        holder.chevronLeft.setOnClickListener(null);
        // Reads the pager's current item at click time rather than the bound position, so one
        // click always moves one page back.
        holder.chevronLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = _viewPager.getCurrentItem();
                _viewPager.setCurrentItem(current-1);
            }
        });

        holder.chevronRight.setOnClickListener(null);
        // Moves one page forward from whatever page is current when clicked.
        holder.chevronRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = _viewPager.getCurrentItem();
                _viewPager.setCurrentItem(current+1);
            }
        });

        holder.button.setOnClickListener(null);
        // Starting the capture flow is left to the owning fragment.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _fragment.onClickStart();
            }
        });
    }

    /**
     * Jumps the pager back to page 0 through the pager reference passed to the constructor.
     */
    public void goToFirstPosition(){
        _viewPager.setCurrentItem(0);
    }

    @Override
    public int getItemCount() {
        // The images array alone sets the page count, so the other arrays must cover at least this
        // many positions.
        return _images.length;
    }
}
