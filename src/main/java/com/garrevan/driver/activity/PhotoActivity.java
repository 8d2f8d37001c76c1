/*
 * Shows a swipeable full-screen gallery of pictures passed in as a JSON list in the "pics" extra,
 * and lets the user send back the position of a picture to delete. init turns each entry into a
 * MatrixImageView loaded through ImageLoader, stores the entry's isNetWorkPic flag as the view's
 * tag, and gives the list to mPagerAdapter. The page-change listener keeps index, the title
 * counter and the delete button in step with the page on screen. The delete click returns index
 * with RESULT_OK and closes the screen.
 */
package com.garrevan.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrevan.driver.R;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.MatrixImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 图片浏览Activity
 */
public class PhotoActivity extends BaseActivity {
    private MatrixImageView ivPhoto;
    private ViewPager viewPager;
    /**
     * One view per shown picture, in pager order; it is built once in init and read by both
     * mPagerAdapter and the page listener.
     */
    private List<MatrixImageView> imageList;
    /**
     * Position of the page on screen. It starts from the "index" extra, is updated on each page
     * change and is returned by the delete click.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        init();
    }

    protected void init() {
        tvTitle.setText(getResources().getString(R.string.photo));
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(getResources().getString(R.string.delete));

        ivPhoto = (MatrixImageView) findViewById(R.id.picture_iv_photo);
        viewPager = (ViewPager) findViewById(R.id.photo_viewpager);
        imageList = new ArrayList<>();

        String isNetWorkPic = getIntent().getStringExtra("isNetWorkPic");
        String pics = getIntent().getStringExtra("pics");
        List<Map<String, String>> listPics = JsonUtil.jsonToList(pics);
        for (Map<String, String> mapItem : listPics) {
            String localFile = MapUtils.getString(mapItem, "localFile");
            String uploadFile = MapUtils.getString(mapItem, "uploadFile");
            // Entries with neither path are skipped, so pager positions, and the index sent back,
            // count only the pictures actually shown.
            if (Utils.isNull(localFile) && Utils.isNull(uploadFile)) {
                continue;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.matriximageview_item, null);
            MatrixImageView imageView = (MatrixImageView) view.findViewById(R.id.matriximageview_item);
           // A local file takes priority over the uploaded one.
           String  filePath = !Utils.isNull(localFile) ? localFile : uploadFile;

            if (filePath.contains("http")) {
                ImageLoader.getInstance().displayImage(filePath, imageView);
            } else {
                ImageLoader.getInstance().displayImage("file://" + filePath, imageView);
            }
            // onPageSelected reads this tag to decide whether the delete button shows for that
            // page.
            imageView.setTag(MapUtils.getString(mapItem, "isNetWorkPic"));
            imageList.add(imageView);
        }

        // A limit equal to the picture count keeps every page attached, so swiping never rebuilds
        // a view.
        viewPager.setOffscreenPageLimit(imageList.size());
        viewPager.setAdapter(mPagerAdapter);
        index = getIntent().getIntExtra("index", 0);
        // An out-of-range index leaves the pager on page 0 and the title as the plain photo
        // string. For index 2 of 5 pictures the title reads "3/5"; index 0 needs no setCurrentItem
        // because the pager already starts there.
        if (imageList.size() > index) {
            if (index > 0) {
                viewPager.setCurrentItem(index);
                tvTitle.setText((index + 1) + "/" + imageList.size());
            } else {
                tvTitle.setText(1 + "/" + imageList.size());
            }
        }

        // This intent-level flag hides delete only for the first page shown; later pages follow
        // their own tag.
        if ("Y".equals(isNetWorkPic)) {
            tvRight.setVisibility(View.GONE);
        }
        //右边点击事件，删除图片
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller receives the pager position of the current picture and does the
                // removal itself.
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //判断是不是从网络地址显示的图片，是的话隐藏右上角删除按钮
                if ("Y".equals(imageList.get(position).getTag().toString())) {
                    tvRight.setVisibility(View.GONE);
                } else {
                    tvRight.setVisibility(View.VISIBLE);
                }
                tvTitle.setText((position + 1) + "/" + imageList.size());
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is the
            // match.
            return view == object;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imageList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageList.get(position));
            return imageList.get(position);
        }
    };

}
