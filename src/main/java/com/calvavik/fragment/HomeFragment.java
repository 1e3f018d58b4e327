/*
 * Shows the frame list as a paged grid with one dot indicator per page. onCreateView reads the
 * frame count from Frames, then leaves all sizing to the first global layout of the ViewPager.
 * That callback measures the pager and works out how many square cells fit three to a row. It then
 * gives a ViewPagerAdapter the page count and cell size, and builds radio buttons that follow the
 * pager in both directions. onActivityCreated deletes the temporary files listed in MainActivity's
 * shared static list.
 */
package com.calvavik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.adapter.ViewPagerAdapter;
import com.calvavik.frames.Frames;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;

import java.io.File;

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private RadioGroup radioGr;
    private Frames frames;
    /**
     * Cells per page, computed in the layout callback; it stays 0 until the pager has been
     * measured and is never left at 0 once computed.
     */
    private int imagesPerPage = 0;
    /**
     * Default that onCreateView replaces with the count reported by Frames before any page maths
     * runs.
     */
    private int framesCount = 30;
    /**
     * Number of pages needed to show every frame, rounded up; it is also the number of indicator
     * buttons.
     */
    private int pageCount;
    public HomeFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes so its fields survive, but the view is
        // still recreated, so onCreateView and its layout listener run again.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_fragment,
                container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        frames=Frames.newInstance(getActivity());
        // Reset for each new view because a retained instance may still hold the previous view's
        // value.
        imagesPerPage = 0;
        framesCount = frames.getFramesCount();
        LogService.log(TAG, "framesCount : " + framesCount);
        radioGr = (RadioGroup) view.findViewById(R.id.radioGroup1);
        ViewTreeObserver vto = viewPager.getViewTreeObserver();
        final int indicatorPadding = (int) getResources().getDimension(R.dimen.home_indicator_padding);
        // Width and height are 0 until the pager is laid out, so the grid size can only be worked
        // out in this callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Removes itself as soon as it runs, so the adapter and indicators are built once per
            // view rather than on every later layout pass.
            public void onGlobalLayout() {
                (viewPager).getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                // Cell side is 85% of the pager width split into three columns, then made even by
                // adding one if odd: a 1080 px pager gives 918 / 3 = 306, while 1000 px gives 850
                // / 3 = 283, raised to 284.
                int horizontalSpace = ((int) (viewPager.getWidth() * 0.85)) / 3;
                // A zero width stops here, before any adapter or indicator is made.
                if (horizontalSpace == 0) return;
                if (horizontalSpace % 2 != 0) {
                    horizontalSpace = horizontalSpace + 1;
                }

                // Rows are 85% of the height divided by the cell side, truncated: a 1500 px height
                // with 284 px cells gives 1275 / 284 = 4 rows, so 12 cells per page.
                int itemsVertical = (int) ((viewPager.getHeight() * 0.85) / horizontalSpace);
                int items = itemsVertical * 3;


                LogService.log("items", " " + items);
                imagesPerPage = items;
                // Forced to at least 1 so the division and remainder below never divide by zero,
                // even when the pager is shorter than one cell.
                if (imagesPerPage == 0) {
                    imagesPerPage = 1;
                }
                LogService.log("itemsRefresh", " " + items);
                // Ceiling division: 30 frames at 12 per page gives 2 full pages plus one for the
                // remaining 6, so 3 pages.
                pageCount = framesCount / imagesPerPage;
                if (framesCount % imagesPerPage != 0) {
                    pageCount = pageCount + 1;
                }
                adapter = new ViewPagerAdapter(getChildFragmentManager(), pageCount,
                        imagesPerPage, framesCount,horizontalSpace,frames);
                viewPager.setAdapter(adapter);
                radioGr.clearCheck();
                radioGr.removeAllViews();
                RadioGroup.LayoutParams indicatorParams = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                // The same LayoutParams object is shared by every indicator button.
                indicatorParams.setMargins(indicatorPadding, indicatorPadding, indicatorPadding, indicatorPadding);

                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    RadioButton radioButton = new RadioButton(getActivity()
                            .getApplicationContext());
                    radioButton.setLayoutParams(indicatorParams);
                    radioButton.setBackgroundResource(0);
                    radioButton.setButtonDrawable(R.drawable.radio_button);
                    radioButton.setChecked(false);
                    // A final copy of the loop index, so each listener moves the pager to its own
                    // page.
                    final int current = pageIndex;
                    radioButton
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    // Unchecking also fires this listener, so only the newly
                                    // checked button moves the pager.
                                    if (isChecked) {
                                        viewPager.setCurrentItem(current);
                                    }
                                }
                            });

                    radioGr.addView(radioButton);

                }
                ((RadioButton) radioGr.getChildAt(0)).setChecked(true);
                // Checking the button for the selected page lets the RadioGroup uncheck the
                // previous one; only onPageSelected is needed.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                        ((RadioButton) radioGr.getChildAt(position))
                                .setChecked(true);

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {


                    }
                });

            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Deletes the temporary copies of the original media on return to this screen. The shared
        // list is cleared afterwards, so the same paths are not processed again, and the saved
        // frame that names them is dropped, so Select shows the frame empty. The page left has
        // already saved it in its onStop.
        if (MainActivity.copyOfOriginalMediaFilesList != null && MainActivity.copyOfOriginalMediaFilesList.size() > 0) {
            for (String copyPath : MainActivity.copyOfOriginalMediaFilesList) {
                File file = new File(copyPath);
                // Paths that are already gone are skipped, and the result of each delete is only
                // logged.
                if (file.exists()) {
                    LogService.log("ORIGINAL_COPY_DELETE", copyPath + " -> " + file.delete());
                }

            }
            MainActivity.copyOfOriginalMediaFilesList.clear();
            Utils.setDatas(getActivity(), "");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
