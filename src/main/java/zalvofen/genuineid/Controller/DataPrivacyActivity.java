/*
 * Shows a two-page swipeable screen: onCreate inflates the layout, finds the ViewPager and
 * attaches a CustomPagerAdapter backed by the support fragment manager.
 */
package zalvofen.genuineid.Controller;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import zalvofen.genuineid.R;

public class DataPrivacyActivity extends FragmentActivity {


    public ViewPager viewPager = null;
    static final String TAG = "DataPrivacyActitivy";

    /**
     * Call only after onCreate, because viewPager stays null until then.
     */
    public void setCurrentItem(int position, boolean smooth) {
        viewPager.setCurrentItem(position, smooth);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager()));

    }
}
