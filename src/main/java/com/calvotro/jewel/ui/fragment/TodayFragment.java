/*
 * Shows the base class's data items as a horizontal list that snaps page by page, with toolbar
 * controls on top. The left button scrolls back to the first item, or reloads page 1 when the list
 * is already there; its icon follows the scroll position. The right button switches between the
 * snapping horizontal pager and the base class's grid by swapping layout manager, adapter style
 * and snap helper. initView must create snapHelper before setupHeaderControls, because the mode
 * toggle uses it.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.ui.views.CustomPagerSnapHelper;

public class TodayFragment extends BaseDataListFragment {
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    /**
     * Horizontal and not reversed. It is reused each time the mode toggle returns to pager mode.
     */
    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false);
    /**
     * Detached in grid mode and attached again in pager mode.
     */
    CustomPagerSnapHelper snapHelper;
    /**
     * Only 0 (snapping pager) and 10 (grid) are ever assigned.
     */
    int displayMode = 0;


    /**
     * Layout and alias are set through setters because the no-argument constructor takes no
     * parameters.
     */
    public TodayFragment() {
        // Required empty public constructor
        setLayoutId(R.layout.fragment_today);
        setAlais("cover_jewel");

    }

    public static TodayFragment newInstance() {
        return new TodayFragment();
    }


    /**
     * Uses the base class's toolbar.
     */
    protected void setupHeaderControls(){
        final ImageView backButton = toolbar.findViewById(R.id.btn_left);
        final ImageView modeButton = toolbar.findViewById(R.id.btn_right);
        FrameLayout middleView = toolbar.findViewById(R.id.center_container);

        if(mRecyclerView!=null){
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The icon updates only when scrolling settles. canScrollHorizontally(-1) is
                    // false at the first item, which shows the idle icon.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE){
                        if(mRecyclerView.canScrollHorizontally(-1)==false){
                            backButton.setImageResource(R.drawable.today_back_idle);
                        }else {
                            backButton.setImageResource(R.drawable.today_back_arrow);
                        }
                    }
                }
            });
            //default state with no arrow
            backButton.setImageResource(R.drawable.today_back_idle);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Away from the start, a tap scrolls back to the first item. Already at the start,
                // it reloads page 1 with fromNet true, so the tap acts as a refresh.
                if(mRecyclerView.canScrollHorizontally(-1)){
                    scrollToTop();
                    // Sets the idle icon right away rather than waiting for the scroll listener to
                    // see the idle state.
                    backButton.setImageResource(R.drawable.today_back_idle);
                }else {
                    loadPage(1, true);
                }
            }
        });

        modeButton.setImageResource(R.drawable.today_mode);
        View hintView = new ImageView(getContext());
        hintView.setBackgroundResource(R.drawable.logo_jewel);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.CENTER;
        middleView.addView(hintView,vp);

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to grid: mini style, the grid layout manager, no snapping, and
                // setAdapter called again so items rebind in the new style. INVISIBLE hides the
                // back button but keeps its toolbar space.
                if(displayMode==0){
                    displayMode = 10;
                    adapter.setMiniStyle(true);
                    mRecyclerView.setLayoutManager(gridLayoutManager);
                    snapHelper.removeRecyclerView();
                    mRecyclerView.setAdapter(adapter);
                    backButton.setVisibility(View.INVISIBLE);
                }else {
                    displayMode = 0;
                    adapter.setMiniStyle(false);
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                    // Snapping is reattached because removeRecyclerView took it off in grid mode.
                    snapHelper.attachToRecyclerView(mRecyclerView);
                    mRecyclerView.setAdapter(adapter);
                    backButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        super.initView(inflater, container, rootView);

        // The list starts in pager mode, which matches displayMode 0.
        mRecyclerView.setLayoutManager(linearLayoutManager);
        snapHelper= new CustomPagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // Runs last, after mRecyclerView and snapHelper are ready.
        setupHeaderControls();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


}
